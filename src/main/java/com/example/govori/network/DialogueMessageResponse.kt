/*
 * Wraps one conversation message, which is null when none is supplied.
 */
package com.example.govori.network

data class DialogueMessageResponse(
    val message: ConversationMessageDto? = null
)
