/*
 * Holds the two card form outcomes, a success or a failure carrying its message.
 */
package com.example.govori.presentation.viewmodel

/** Outcome of a card form submission, sent once by [CardsViewModel.formEvents]. */
sealed interface CardFormEvent {
    data object Saved : CardFormEvent

    data class Failed(val message: String) : CardFormEvent
}
