/*
 * Holds one conversation message in the wire shape, with snake_case property names and every
 * property defaulted, so an absent key leaves its default.
 */
package com.example.govori.network

import com.google.gson.JsonElement

data class ConversationMessageDto(
    val id: Int = 0,
    val conversation_id: Int? = null,
    val sender: String? = null,
    val sender_profile_id: Int? = null,
    val text: String? = null,
    val cards: List<ConversationMessageCardDto>? = null,
    val quick_replies: JsonElement? = null,
    val created_at: String? = null,
    val delivered_at: String? = null,
    val client_message_id: String? = null,
    val in_reply_to_id: Int? = null,
    val input_mode: String? = null,
)
