/*
 * No-argument callback that passes the captured card's id to onToggleCardAvailability on the admin
 * actions.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.domain.model.Card

internal class CardToggleAvailabilityAction(
    private val actions: AdminScreenActions,
    private val card: Card
) : () -> Unit {
    override fun invoke() {
        actions.onToggleCardAvailability(card.id)
    }
}
