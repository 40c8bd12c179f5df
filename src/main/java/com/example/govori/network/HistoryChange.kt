package com.example.govori.network

import com.google.gson.JsonElement

/**
 * Изменение элемента истории, приходящее с сервера.
 */
data class HistoryChange(
    val id: Int,
    val server_id: Int? = null,
    val group_id: Int? = null,
    val set_id: Int? = null,
    val set_name: String? = null,
    val type: String? = null,
    val is_phrase: Boolean? = null,
    val is_llm_generated: Boolean? = null,
    val is_manually_edited: Boolean? = null,
    val text: String? = null,
    val card_ids: List<Int> = emptyList(),
    val created_at: Long? = null,
    val updated_at: Long? = null,
    val conversation_id: Int? = null,
    val sender_profile_id: Int? = null,
    val created_by_account_id: Int? = null,
    val client_message_id: String? = null,
    val in_reply_to_id: Int? = null,
    val input_mode: String? = null,
    val channel: String? = null,
    val sender: String? = null,
    val combo_key: String? = null,
    val cards: JsonElement? = null,
    val cards_snapshot: JsonElement? = null,
    val quick_replies: JsonElement? = null,
    val delivered_at: String? = null,
)
