/*
 * Holds one speech event; updatedAt defaults to construction time.
 */
package com.example.govori.utils

data class SpeechPlayback(
    val text: String,
    val source: SpeechSource,
    val stage: SpeechStage,
    val voice: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
)
