/*
 * Holds one card's data as plain values (identity, styling, media URLs, category and set
 * membership, usage counters, timestamps and sort order), with no behaviour beyond what a data
 * class supplies.
 */
package com.example.govori.network

/**
 * Only id, name, image_url, category_id, created_at and sort_order lack defaults, so every
 * construction must pass them, including the three nullable ones.
 */
data class BackendCard(
    val id: Int,
    val name: String,

    val event_link: String? = null,

    // сервер может вернуть пусто/NULL
    val bg: String? = null,
    val bg_class: String? = null,
    val text_color: String? = null,
    val text_class: String? = null,
    val border: Int? = null,

    val image_url: String?,
    val thumb_url: String? = null,
    val audio_url: String? = null,
    val original_image_url: String? = null,

    val category_id: Int?,

    // сервер может вернуть пусто/NULL
    val set_ids: List<Int>? = null,
    val unavailable_in_set: List<Int>? = null,
    val unavailable_now: Boolean? = null,
    val boost: Int? = null,
    val used_counter: Int? = null,
    val used_at: Long? = null,
    val created_at: String?,
    val updated_at: String? = null,
    val deleted_at: String? = null,
    val sync_version: Int? = null,
    val sort_order: Int
)
