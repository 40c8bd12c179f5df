/*
 * Holds one category record as an immutable value: name, parent, styling, ordering, set
 * membership, timestamps and a version number.
 */
package com.example.govori.network

/**
 * Only id and name are non-null; sort_order, set_ids and the three timestamps have no default, so
 * every construction must pass them, even as null.
 */
data class CategoryChange(
    val id: Int,
    val name: String,
    val parent_id: Int? = null,
    val bg: String? = null,
    val bg_class: String? = null,
    val text_color: String? = null,
    val text_class: String? = null,
    val border: Int? = null,
    val sort_order: Int?,
    val boost: Int? = null,
    val set_ids: List<Int>?,
    val created_at: String?,
    val updated_at: String?,
    val deleted_at: String?,
    val sync_version: Int? = null
)
