/*
 * No-argument callback that passes the captured card's id to onAddCardToSetAsUnavailable on the
 * admin actions.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.domain.model.Card

internal class CardAddUnavailableAction(
    private val actions: AdminScreenActions,
    private val card: Card
) : () -> Unit {
    override fun invoke() {
        actions.onAddCardToSetAsUnavailable(card.id)
    }
}
