/*
 * Asks the sync service to synthesize a phrase and returns the audio URL, or null when the result
 * holds a failure. Non-neural voices send a null speaker id.
 */
package com.example.govori.viewmodel

import com.example.govori.messenger.ConversationVoice

internal suspend fun MainViewModel.speakConversationPhraseUrl(
    text: String,
    voice: ConversationVoice,
    additionalCardIds: List<Int>,
    previewSystemTts: Boolean
): String? =
    syncService.synthesizeYandexAudio(
        text = text,
        speakerVoiceId = (voice as? ConversationVoice.Neural)?.voiceId,
        additionalCardIds = additionalCardIds,
        plainPhrase = previewSystemTts
    ).getOrNull()?.url
