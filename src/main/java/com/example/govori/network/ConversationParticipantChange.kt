/*
 * Describes one participant's membership in a conversation, with join, leave and read state. Only
 * id, conversation_id and profile_id lack defaults and must be passed.
 */
package com.example.govori.network

data class ConversationParticipantChange(
    val id: Int,
    val conversation_id: Int,
    val profile_id: Int,
    val profile_name: String? = null,
    val profile_photo_url: String? = null,
    val participant_kind: String? = null,
    val notifications_enabled: Boolean? = null,
    val last_read_history_id: Int? = null,
    val joined_at: String? = null,
    val left_at: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
)
