/*
 * Carries one history entry change to push over the network; only text must be given, while
 * operation defaults to "create" and flags, lists and ids default to false, empty or null.
 */
package com.example.govori.network

/**
 * Field names stay in snake_case as written, so renaming one changes the property name every
 * caller uses.
 */
data class HistoryPushChange(
    val operation: String = "create",
    val id: Int? = null,
    val local_id: Int? = null,
    val set_id: Int? = null,
    val text: String,
    val card_ids: List<Int> = emptyList(),
    val is_llm_generated: Boolean = false,
    val is_manually_edited: Boolean = false,
    val created_at: Long? = null,
    val updated_at: Long? = null,
    val conversation_id: Int? = null,
    val client_message_id: String? = null,
    val in_reply_to_id: Int? = null,
    val input_mode: String? = null,
    val sender_profile_id: Int? = null,
    val channel: String? = null,
    val sender: String? = null,
    val cards_snapshot: List<ConversationMessageCardDto> = emptyList(),
    val quick_replies: List<DialogueQuickReplyDto> = emptyList()
)
