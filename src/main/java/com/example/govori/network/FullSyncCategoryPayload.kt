/*
 * Holds one category record as an immutable value: a required local id and name, plus optional
 * backend id, styling, parent and ordering fields.
 */
package com.example.govori.network

/**
 * Only local_id and name are required; every other field defaults to null when omitted.
 */
data class FullSyncCategoryPayload(
    val local_id: Int,
    val backend_id: Int? = null,
    val name: String,

    val bg: String? = null,
    val bg_class: String? = null,
    val text_color: String? = null,
    val text_class: String? = null,
    val border: Int? = null,

    val parent_local_id: Int? = null,
    val parent_backend_id: Int? = null,

    val sort_order: Int? = null,
    val boost: Int? = null
)
