/*
 * Binds one card so that invoking it with no arguments calls onRemoveCardFromActiveSet with that
 * card's id.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.domain.model.Card

import kotlin.Unit
import kotlin.jvm.functions.Function0

private class AdminScreenRefactoredRemoveCardFromActiveSet(
    private val actions: AdminScreenActions,
    private val card: Card
) : Function0<Unit> {
    override fun invoke() {
        actions.onRemoveCardFromActiveSet(card.id)
    }
}
