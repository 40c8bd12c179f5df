/*
 * Links one set to one category, with optional order, boost, timestamps and sync version.
 */
package com.example.govori.network

data class SetCategoryChange(
    val set_id: Int,
    val category_id: Int,
    val order: Int?,
    val boost: Int? = null,
    val created_at: String?,
    val updated_at: String?,
    val deleted_at: String?,
    val sync_version: Int? = null
)
