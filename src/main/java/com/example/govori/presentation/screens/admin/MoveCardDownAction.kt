/*
 * A no-argument callback that passes the captured card's id to onMoveCardDown when invoked.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.domain.model.Card

private class MoveCardDownAction(
    private val actions: AdminScreenActions,
    private val card: Card
) : () -> Unit {
    override fun invoke() = actions.onMoveCardDown(card.id)
}
