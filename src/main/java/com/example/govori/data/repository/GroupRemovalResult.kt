/*
 * Pairs an active group id with an optional replacement group id that defaults to null.
 */
package com.example.govori.data.repository

data class GroupRemovalResult(
    val activeGroupId: Int,
    val replacementGroupId: Int? = null,
)
