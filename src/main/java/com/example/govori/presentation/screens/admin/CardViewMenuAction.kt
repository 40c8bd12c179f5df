/*
 * Invoking it passes the captured card's id to onViewCard, the same call CardViewAction makes.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.domain.model.Card

internal class CardViewMenuAction(private val actions: AdminScreenActions, private val card: Card) :
    () -> Unit {
    override fun invoke() {
        actions.onViewCard(card.id)
    }
}
