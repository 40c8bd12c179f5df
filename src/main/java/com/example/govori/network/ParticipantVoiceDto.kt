/*
 * Carries one participant's voice setup: profile and user links, display details, and the chosen
 * voice provider and voice identifiers.
 */
package com.example.govori.network

/**
 * Every property has a default, so partial data still builds an instance; a missing profile_id
 * becomes 0, and group_conversation_member may be null.
 */
data class ParticipantVoiceDto(
    val id: Int? = null,
    val profile_id: Int = 0,
    val user_id: Int? = null,
    val is_student: Boolean = false,
    val name: String? = null,
    val photo_url: String? = null,
    val configured: Boolean = false,
    val display_name: String? = null,
    val group_conversation_member: Boolean? = null,
    val group_conversation_member_locked: Boolean = false,
    val voice_provider: String? = null,
    val voice_id: String? = null,
    val browser_voice: String? = null,
    val updated_at: String? = null,
)
