/*
 * Invoking it passes the captured card's id to onMoveCardUp, the same call CardMoveUpAction makes.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.domain.model.Card

internal class CardMoveUpMenuAction(private val actions: AdminScreenActions, private val card: Card) :
    () -> Unit {
    override fun invoke() {
        actions.onMoveCardUp(card.id)
    }
}
