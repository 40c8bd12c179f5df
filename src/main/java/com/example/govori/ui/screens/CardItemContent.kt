/*
 * Renders one lazy-list entry as an 80-size card thumbnail, and tapping it passes the card at that
 * index to the play callback.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.govori.data.CardEntity
import com.example.govori.ui.composables.CardThumbnail

private class CardItemContent(
    private val items: List<Any?>,
    private val onPlayCard: (CardEntity) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a CardEntity; any other value, null included, makes the cast throw.
        val card = items[index] as CardEntity
        Box(modifier = Modifier.clickable { onPlayCard(card) }, contentAlignment = Alignment.TopStart) {
            CardThumbnail(entity = card, size = 80)
        }
    }
}
