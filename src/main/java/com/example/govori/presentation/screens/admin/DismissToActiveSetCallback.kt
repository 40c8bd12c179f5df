package com.example.govori.presentation.screens.admin

import androidx.compose.material.DismissValue

import com.example.govori.domain.model.Card

/**
 * Swipe callback: a swipe toward the start adds the card to the active set, and the card itself is
 * never dismissed.
 */
internal class DismissToActiveSetCallback(
    private val actions: AdminScreenActions,
    private val card: Card
) : (DismissValue) -> Boolean {
    override fun invoke(dismissalDirection: DismissValue): Boolean {
        when (dismissalDirection) {
            // Only DismissedToStart triggers the action; any other direction does nothing.
            DismissValue.DismissedToStart -> actions.onAddCardToActiveSet(card.id)
            else -> { /* Другие направления не обрабатываем */ }
        }
        return false // Возвращаем false, чтобы карточка вернулась на место и не удалялась
    }
}
