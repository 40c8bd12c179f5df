/*
 * Wraps a list of participant voices that defaults to empty, plus the current profile id and a
 * management flag.
 */
package com.example.govori.network

data class ParticipantVoicesResponse(
    val participant_voices: List<ParticipantVoiceDto> = emptyList(),
    val can_manage: Boolean = false,
    val current_profile_id: Int? = null,
    val message: String? = null,
)
