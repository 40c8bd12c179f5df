/*
 * Invoking it passes the captured card's id to onEditCard, the same call CardEditAction makes.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.domain.model.Card

internal class CardEditMenuAction(private val actions: AdminScreenActions, private val card: Card) :
    () -> Unit {
    override fun invoke() {
        actions.onEditCard(card.id)
    }
}
