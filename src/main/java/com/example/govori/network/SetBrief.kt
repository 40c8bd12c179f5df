/*
 * Holds a single optional integer id, null unless one is given.
 */
package com.example.govori.network

data class SetBrief(
    val id: Int? = null
)
