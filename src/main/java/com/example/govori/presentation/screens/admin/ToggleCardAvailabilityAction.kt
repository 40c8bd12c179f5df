/*
 * A no-argument callback that passes the captured card's id to onToggleCardAvailability when
 * invoked.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.domain.model.Card

private class ToggleCardAvailabilityAction(
    private val actions: AdminScreenActions,
    private val card: Card
) : () -> Unit {
    override fun invoke() = actions.onToggleCardAvailability(card.id)
}
