/*
 * Builds a click handler that writes the option's value into the draft, then saves it.
 */
package com.example.govori.ui.screens

import androidx.compose.runtime.MutableState

internal fun YandexVoiceSelectAction(
    option: YandexVoiceOption,
    draftYandexVoice: MutableState<String>,
    onYandexVoiceSave: (String) -> Unit
): () -> Unit {
    return {
        draftYandexVoice.value = option.value
        onYandexVoiceSave(option.value)
    }
}
