/*
 * One history entry for a full sync, holding its local ids alongside optional backend ids.
 */
package com.example.govori.network

/**
 * Only local_id and text must be given; every other field has a default.
 */
data class FullSyncHistoryPayload(
    val local_id: Int,
    val backend_id: Int? = null,
    val set_local_id: Int? = null,
    val set_backend_id: Int? = null,
    val type: String = "card",
    val is_phrase: Boolean = false,
    val is_llm_generated: Boolean = false,
    val is_manually_edited: Boolean = false,
    val text: String,
    val card_local_ids: List<Int> = emptyList(),
    val card_backend_ids: List<Int> = emptyList(),
    val created_at: Long? = null,
    val updated_at: Long? = null
)
