/*
 * Plays speech through backend-synthesized audio when enabled and returns which path was taken. It
 * falls back to local speech when the backend is off, synthesis returns null or blank audio, or
 * playback does not start.
 */
package com.example.govori.utils

import kotlin.coroutines.cancellation.CancellationException

suspend fun playConfiguredSpeech(
    useBackendVoice: Boolean,
    synthesizeBackendAudio: suspend () -> String?,
    playBackendAudio: (String, () -> Unit, () -> Unit) -> Boolean,
    speakLocally: (() -> Unit) -> Unit,
    onComplete: () -> Unit = {}
): ConfiguredSpeechPath {
    if (!useBackendVoice) {
        speakLocally(onComplete)
        return ConfiguredSpeechPath.LOCAL_TTS
    }

    // Cancellation is rethrown so the coroutine still stops, and any other failure counts as no
    // audio.
    val audio = runCatching { synthesizeBackendAudio() }
        .onFailure { if (it is CancellationException) throw it }
        .getOrNull()
    if (audio.isNullOrBlank()) {
        speakLocally(onComplete)
        return ConfiguredSpeechPath.LOCAL_TTS
    }

    val started = playBackendAudio(audio, onComplete) {
        speakLocally(onComplete)
    }
    if (started) return ConfiguredSpeechPath.BACKEND_AUDIO
    speakLocally(onComplete)
    return ConfiguredSpeechPath.LOCAL_TTS
}
