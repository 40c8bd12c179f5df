/*
 * Turns a card's name into synthesized speech and yields the audio URL tied to that card's id.
 */
package com.example.govori.navigation

import com.example.govori.domain.model.Card
import com.example.govori.viewmodel.MainViewModel

suspend fun fetchCardAudioUrl(mainViewModel: MainViewModel, card: Card): String? {
    // A failed result becomes null through getOrNull, so callers must handle a missing URL.
    return mainViewModel.syncService.synthesizeYandexAudio(
        text = card.name,
        speakerVoiceId = null,
        additionalCardIds = listOf(card.id), // используем ID карточки
        plainPhrase = false
    ).getOrNull()?.url
}
