/*
 * Names an operation on one set-category link; order, boost and version may be omitted.
 */
package com.example.govori.network

data class SetCategoryPushChange(
    val operation: String,
    val set_id: Int,
    val category_id: Int,
    val order: Int? = null,
    val boost: Int? = null,
    val sync_version: Int? = null
)
