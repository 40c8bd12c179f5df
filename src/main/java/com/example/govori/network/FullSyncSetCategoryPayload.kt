/*
 * Pairs one category with one set for full sync, and only the two local ids must be given.
 */
package com.example.govori.network

data class FullSyncSetCategoryPayload(
    val set_local_id: Int,
    val set_backend_id: Int? = null,
    val category_local_id: Int,
    val category_backend_id: Int? = null,
    val sort_order: Int? = null,
    val boost: Int? = null
)
