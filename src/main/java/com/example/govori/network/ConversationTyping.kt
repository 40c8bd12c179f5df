/*
 * Holds who is typing and in which conversation, if known.
 */
package com.example.govori.network

data class ConversationTyping(
    val conversationId: Int?,
    val sender: String,
)
