package com.example.govori.presentation.screens.admin

import androidx.compose.material.DismissValue
import androidx.compose.runtime.State

import com.example.govori.domain.model.Card

/**
 * Holds State objects rather than plain booleans, so each swipe reads the current values, not
 * those captured at construction.
 */
internal class CardDismissHandler(
    private val showUnavailableState: State<Boolean>,
    private val inActiveSetState: State<Boolean>,
    private val isUnavailableState: State<Boolean>,
    private val actions: AdminScreenActions,
    private val card: Card
) : (DismissValue) -> Boolean {
    override fun invoke(dismissValue: DismissValue): Boolean {
        when (dismissValue) {
            // With unavailable cards shown, a swipe to the end first marks an available card
            // unavailable and only a second swipe removes it; otherwise it removes at once.
            DismissValue.DismissedToEnd -> {
                if (showUnavailableState.value) {
                    if (inActiveSetState.value && isUnavailableState.value) {
                        actions.onRemoveCardFromActiveSet(card.id) // Uklanja iz activeSet
                    } else if (inActiveSetState.value && !isUnavailableState.value) { // Dostupna je
                        actions.onToggleCardAvailability(card.id) // Postaje nedostupna
                    }
                } else {
                    if (inActiveSetState.value) {
                        actions.onRemoveCardFromActiveSet(card.id) // Uklanja iz activeSet
                    }
                }
            }

            // The reverse path: an unavailable card becomes available, an available one stays put,
            // and a card outside the set is added.
            DismissValue.DismissedToStart -> {
                if (showUnavailableState.value) {
                    if (inActiveSetState.value && isUnavailableState.value) {
                        actions.onToggleCardAvailability(card.id) // Postaje dostupna
                    } else if (inActiveSetState.value && !isUnavailableState.value) {
                        // Ništa se ne dešava
                    } else {
                        actions.onAddCardToActiveSet(card.id) // Dodaje u activeSet
                    }
                } else {
                    // With unavailable cards hidden, only a card outside the set reacts; one
                    // already in the set is left alone.
                    if (!inActiveSetState.value) {
                        actions.onAddCardToActiveSet(card.id) // Uključuje u activeSet
                    }
                }
            }

            else -> { /* No action on Settled or other states for this specific logic */
            }
        }
        // Returning false keeps the row at rest after every swipe, so the same card can be swiped
        // again.
        return false // Don't automatically dismiss or allow the card to fly off screen
    }
}
