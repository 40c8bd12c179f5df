/*
 * Zero-argument handler that passes its stored card to the play callback when invoked.
 */
package com.example.govori.ui.screens

import com.example.govori.data.CardEntity

private class PlayCardClick(private val onPlayCard: (CardEntity) -> Unit, private val card: CardEntity) :
    () -> Unit {
    override fun invoke() {
        onPlayCard(card)
    }
}
