/*
 * Builds a no-argument click handler that sends the option's Voice to the demo-playback callback.
 */
package com.example.govori.ui.screens

import android.speech.tts.Voice

import com.example.govori.utils.DeviceVoiceOption

internal fun DeviceVoicePreviewAction(
    option: DeviceVoiceOption,
    onPlayDemo: (Voice) -> Unit
): () -> Unit {
    return {
        onPlayDemo(option.voice)
    }
}
