/*
 * Snapshot of playback phase, text and download byte counts, with derived activity flags and a
 * download progress fraction.
 */
package com.example.govori.presentation.viewmodel

data class AudioPlaybackUiState(
    val phase: AudioPlaybackPhase = AudioPlaybackPhase.Idle,
    val text: String = "",
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0
) {
    val isActive: Boolean
        get() = phase != AudioPlaybackPhase.Idle

    val isPreparing: Boolean
        get() = phase == AudioPlaybackPhase.PreparingBackendAudio

    /**
     * Non-null only while downloading with a known total, e.g. 300 of 1200 bytes gives 0.25,
     * clamped to 0..1.
     */
    val progressFraction: Float?
        get() = if (
            phase == AudioPlaybackPhase.DownloadingBackendAudio &&
            totalBytes > 0
        ) {
            (downloadedBytes.toFloat() / totalBytes.toFloat())
                .coerceIn(0f, 1f)
        } else {
            null
        }
}
