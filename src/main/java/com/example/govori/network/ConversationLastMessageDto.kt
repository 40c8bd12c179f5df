/*
 * Holds a message summary; id defaults to 0, other fields to null.
 */
package com.example.govori.network

data class ConversationLastMessageDto(
    val id: Int = 0,
    val text: String? = null,
    val sender: String? = null,
    val sender_profile_id: Int? = null,
    val created_at: String? = null
)
