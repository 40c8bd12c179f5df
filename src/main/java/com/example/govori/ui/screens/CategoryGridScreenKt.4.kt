package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.ui.composables.AudioCard

/**
 * Lays out one grid cell: a full-width box that places an AudioCard at contentAlignment. The outer
 * modifier shapes the cell and cardModifier shapes only the card.
 */
@Composable
private fun CardGridItem(
    card: Card,
    categories: List<CategoryEntity>,
    cardWidth: Dp,
    highlighted: Boolean,
    locked: Boolean,
    onShortPress: () -> Unit,
    onLongPress: (() -> Unit)?,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.Center,
    cardModifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = contentAlignment,
    ) {
        // Arguments are positional, so their order must match AudioCard's parameter list.
        // Reordering them here without changing AudioCard would silently swap same-typed values
        // such as the two Booleans.
        AudioCard(
            card,
            cardWidth,
            categories,
            cardModifier,
            onShortPress,
            onLongPress,
            highlighted,
            locked,
            // A locked card stays interactive only when it has a long-press action.
            !locked || onLongPress != null,
        )
    }
}

/**
 * Writing through the passed-in MutableState lets Compose recompose every reader of this state.
 */
private fun setFirstText(value: MutableState<String>, text: String) {
    value.value = text
}

private fun setSecondText(value: MutableState<String>, text: String) {
    value.value = text
}

private fun setThirdText(value: MutableState<String>, text: String) {
    value.value = text
}

private fun setDropPreview(value: MutableState<AdminDropPreview?>, preview: AdminDropPreview?) {
    value.value = preview
}

private fun setItems(value: MutableState<List<CategoryGridItemModel>>, items: List<CategoryGridItemModel>) {
    value.value = items
}
