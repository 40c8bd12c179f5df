/*
 * Holds one category record, linked to sets by set_ids.
 */
package com.example.govori.network

/**
 * id, name, sort_order and created_at have no defaults and must be passed; created_at may still be
 * null.
 */
data class BackendCategory(
    val id: Int,
    val name: String,
    val parent_id: Int? = null,
    val bg: String? = null,
    val bg_class: String? = null,
    val text_color: String? = null,
    val text_class: String? = null,
    val border: Int? = null,
    val sort_order: Int,
    val boost: Int? = null,
    val set_ids: List<Int> = emptyList(),
    val created_at: String?,
    val updated_at: String? = null,
    val deleted_at: String? = null,
    val sync_version: Int? = null
)
