/*
 * Conversation list response with the manage and moderate flags, both false by default, and
 * messenger settings.
 */
package com.example.govori.network

data class ConversationsResponse(
    val conversations: List<ConversationDto>? = null,
    val can_manage: Boolean = false,
    val can_moderate: Boolean = false,
    val settings: MessengerSettingsDto? = null,
    val message: String? = null
)
