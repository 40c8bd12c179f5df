/*
 * Builds a click handler that passes the option's voice value and preview text.
 */
package com.example.govori.ui.screens

internal fun YandexVoicePreviewAction(
    option: YandexVoiceOption,
    onPlayYandexPreview: (String, String) -> Unit
): () -> Unit {
    return {
        onPlayYandexPreview(option.value, option.previewText)
    }
}
