/*
 * Carries sort items; set_id and category_id both default to null.
 */
package com.example.govori.network

data class GroupSortRequest(
    val items: List<GroupSortItem>,
    val set_id: Int? = null,
    val category_id: Int? = null
)
