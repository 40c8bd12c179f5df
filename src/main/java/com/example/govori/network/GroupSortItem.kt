/*
 * One sortable entry keyed by type and id; order and boost are optional.
 */
package com.example.govori.network

data class GroupSortItem(
    val type: String,
    val id: Int,
    val order: Int? = null,
    val boost: Int? = null
)
