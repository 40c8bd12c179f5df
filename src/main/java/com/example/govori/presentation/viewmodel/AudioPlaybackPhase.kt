/*
 * Enumerates playback stages, from idle through backend audio to local TTS fallback.
 */
package com.example.govori.presentation.viewmodel

enum class AudioPlaybackPhase {
    Idle,
    PreparingBackendAudio,
    DownloadingBackendAudio,
    PlayingBackendAudio,
    FallingBackToLocalTts
}
