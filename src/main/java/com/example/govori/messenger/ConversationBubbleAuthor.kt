package com.example.govori.messenger

/**
 * Display name and photo URL for one avatar in a conversation.
 */
data class ConversationBubbleAuthor(
    val name: String,
    val photoUrl: String?,
)
