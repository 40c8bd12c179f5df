/*
 * Sealed voice choice: Neural, carrying a nullable voiceId, or Device, carrying no data.
 */
package com.example.govori.messenger

sealed interface ConversationVoice {
    data class Neural(val voiceId: String?) : ConversationVoice
    data object Device : ConversationVoice
}
