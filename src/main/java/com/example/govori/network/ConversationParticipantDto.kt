/*
 * Gives a short participant view, where id defaults to 0 and other fields may be null.
 */
package com.example.govori.network

data class ConversationParticipantDto(
    val id: Int = 0,
    val name: String? = null,
    val photo_url: String? = null,
    val participant_kind: String? = null,
)
