package com.example.govori.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card

// Compact embedded communicator: a [CategoryGridScreen] with smaller tiles
// and spacing, where picking a card goes straight to [onPickCard].
@Composable
fun DialogueInlineCommunicator(
    categories: List<CategoryEntity>,
    cards: List<Card>,
    onPickCard: (Card) -> Unit,
    selectedCategoryId: Int?,
    onOpenCategoryChange: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An id that matches no entry in categories, including null, leaves currentCategory null.
    val currentCategory = categories.firstOrNull { it.id == selectedCategoryId }
    // Null whenever currentCategory is null, so stepping up from an unknown id returns to the top
    // level rather than failing.
    val parentId = currentCategory?.parentId

    CategoryGridScreen(
        categories = categories,
        cards = cards,
        selectedCategoryId = selectedCategoryId,
        tileWidth = INLINE_TILE_DP.dp,
        horizontalSpacing = INLINE_SPACING_DP.dp,
        verticalSpacing = INLINE_SPACING_DP.dp,
        // Inside a category the back tile steps up to its parent; at the top level there is none.
        onBack = selectedCategoryId?.let { { onOpenCategoryChange(parentId) } },
        onCategorySelected = { onOpenCategoryChange(it) },
        modifier = modifier
            .fillMaxSize()
            .testTag("dialogueInlineCommunicatorGrid"),
        // No selection bar here: cards are handed to [onPickCard] one at a time.
        selectedCards = emptyList(),
        selectedCardsPosition = SelectedCardsDisplayPosition.ABOVE_GRID,
        selectedCardsVisibility = SelectedCardsDisplayVisibility.WHEN_NOT_EMPTY,
        clickBehavior = CardClickBehavior.ADD_TO_SELECTED,
        onCardClick = onPickCard
    )
}

// Tile and spacing sizes of the inline grid, in dp.
private const val INLINE_TILE_DP = 75
private const val INLINE_SPACING_DP = 5
