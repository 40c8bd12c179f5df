/*
 * Carries a participant's messenger settings, such as display name and voice choices.
 */
package com.example.govori.network

/**
 * Only id is required; profile_id defaults to 0, and all other fields default to null.
 */
data class MessengerParticipantSettingsChange(
    val id: Int,
    val group_id: Int? = null,
    val profile_id: Int = 0,
    val display_name: String? = null,
    val group_conversation_member: Boolean? = null,
    val voice_provider: String? = null,
    val voice_id: String? = null,
    val browser_voice: String? = null,
    val assigned_by_id: Int? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
)
