/*
 * Holds one card's identity, styling, media links, grouping, usage counts and timestamps as an
 * immutable value, with equality and copy over every field.
 */
package com.example.govori.network

/**
 * Only id and name are non-null; image_url, thumb_url, category_id, set_ids, sort_order and the
 * three timestamp strings have no default, so callers must pass them, even as null.
 */
data class CardChange(
    val id: Int,
    val name: String,
    val event_link: String? = null,
    val bg: String? = null,
    val bg_class: String? = null,
    val text_color: String? = null,
    val text_class: String? = null,
    val border: Int? = null,
    val image_url: String?,
    val thumb_url: String?,
    val audio_url: String? = null,
    val category_id: Int?,
    val set_ids: List<Int>?,
    val sort_order: Int?,
    val boost: Int? = null,
    val unavailable_now: Boolean? = null,
    val used_counter: Int? = null,
    val used_at: Long? = null,
    val created_at: String?,
    val updated_at: String?,
    val deleted_at: String?,
    val sync_version: Int? = null
)
