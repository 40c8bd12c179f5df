/*
 * Wraps a list of messages and an optional text; either may be null.
 */
package com.example.govori.network

data class ConversationMessagesResponse(
    val messages: List<ConversationMessageDto>? = null,
    val message: String? = null,
)
