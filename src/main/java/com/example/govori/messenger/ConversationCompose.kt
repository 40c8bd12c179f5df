package com.example.govori.messenger

/**
 * What the user is composing in a conversation right now: which conversation,
 * and as which sender. Held in [ConversationComposeSession].
 */
data class ConversationCompose(
    val conversationId: Int,
    val senderProfileId: Int?,
    val sender: String,
)
