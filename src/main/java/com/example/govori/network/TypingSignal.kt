/*
 * Three typing outcomes: show with a sender, hide, or ignore.
 */
package com.example.govori.network

/**
 * Sealed, so a when expression must cover Show, Hide and Ignore.
 */
sealed interface TypingSignal {
    data class Show(val conversationId: Int?, val sender: String) : TypingSignal
    data class Hide(val conversationId: Int?) : TypingSignal
    object Ignore : TypingSignal
}
