/*
 * Describes one realtime event: its type plus optional group, conversation, typing and reason
 * details.
 */
package com.example.govori.network

/**
 * type and groupId have no defaults and must always be passed, though groupId may be null.
 */
data class RealtimeEvent(
    val type: RealtimeEventType,
    val groupId: Int?,
    val sourceClientId: String = "",
    val conversationId: Int? = null,
    val typingState: String? = null,
    val typingSender: String? = null,
    val reason: String? = null
)
