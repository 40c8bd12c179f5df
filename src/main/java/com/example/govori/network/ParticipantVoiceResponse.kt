/*
 * Wraps one optional participant voice record with an optional message.
 */
package com.example.govori.network

data class ParticipantVoiceResponse(
    val participant_voice: ParticipantVoiceDto? = null,
    val message: String? = null,
)
