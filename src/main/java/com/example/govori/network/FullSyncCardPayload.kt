/*
 * Carries one card for full sync, with a required local_id and an optional backend_id for both the
 * card and its category.
 */
package com.example.govori.network

/**
 * Only local_id and name are required; every other field defaults to null.
 */
data class FullSyncCardPayload(
    val local_id: Int,
    val backend_id: Int? = null,
    val name: String,
    val event_link: String? = null,
    val bg: String? = null,
    val bg_class: String? = null,
    val text_color: String? = null,
    val text_class: String? = null,
    val border: Int? = null,
    val category_local_id: Int? = null,
    val category_backend_id: Int? = null,
    val sort_order: Int? = null,
    val boost: Int? = null,
    val used_counter: Int? = null,
    val used_at: Long? = null
)
