/*
 * Immutable voice preview state; the defaults mean idle, with no message, error or voice name.
 */
package com.example.govori.presentation.viewmodel

data class VoicePreviewUiState(
    val isLoading: Boolean = false,
    val message: String? = null,
    val isError: Boolean = false,
    val voiceName: String? = null
)
