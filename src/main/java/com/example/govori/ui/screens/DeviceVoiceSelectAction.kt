/*
 * Builds a no-argument click handler that hands the option's Voice to the selection callback.
 */
package com.example.govori.ui.screens

import android.speech.tts.Voice

import com.example.govori.utils.DeviceVoiceOption

internal fun DeviceVoiceSelectAction(
    option: DeviceVoiceOption,
    onVoiceSelected: (Voice) -> Unit
): () -> Unit {
    return {
        onVoiceSelected(option.voice)
    }
}
