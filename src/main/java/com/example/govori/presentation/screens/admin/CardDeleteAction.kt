/*
 * No-argument callback that forwards the captured card's id to the admin actions' onDeleteCard
 * handler.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.domain.model.Card

internal class CardDeleteAction(private val actions: AdminScreenActions, private val card: Card) :
    () -> Unit {
    override fun invoke() {
        actions.onDeleteCard(card.id)
    }
}
