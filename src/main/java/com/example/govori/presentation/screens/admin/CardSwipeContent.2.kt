/*
 * Builds the admin grid tile for one card. It turns the screen's current filter and mode flags
 * into callbacks that each forward this card's id to AdminScreenActions, then hands them to
 * CardGridItem. It passes null for actions that don't apply in the current mode. Each callback is
 * remembered against actions and card, so recomposition keeps reusing the same lambda until either
 * of them changes.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.ui.composables.CardGridItem
import com.example.govori.ui.screens.CardSortMethod

/**
 * Holds one snapshot of screen state for a single card; SwipeContent reads these fields and
 * nothing writes them.
 */
private class CardSwipeContent(
    private val cardSortMethod: CardSortMethod,
    private val actions: AdminScreenActions,
    private val card: Card,
    private val isAllCardsCategoryMode: Boolean,
    private val hasActiveSet: Boolean,
    private val showOnlyActiveSet: Boolean,
    private val activeSetIdsSet: HashSet<Int>,
    private val showOnlyNotInActiveSet: Boolean,
    private val usesGlobalAvailability: Boolean,
    private val isUnavailable: Boolean,
    private val showUnavailableCardsInActiveSet: Boolean,
    private val categories: List<CategoryEntity>,
) {
    @Composable
    fun RowScope.SwipeContent() {
        // Reordering is only offered while the custom sort order is active.
        val moveUp: (() -> Unit)? =
            if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                // Keying on card keeps the captured id in step with the card shown; a stale key
                // would move the wrong card.
                remember(actions, card) { { actions.onMoveCardUp(card.id) } }
            } else {
                null
            }
        val moveDown: (() -> Unit)? =
            if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                remember(actions, card) { { actions.onMoveCardDown(card.id) } }
            } else {
                null
            }
        // Removal needs a set-editing context and a card that can be in the set. For example, with
        // showOnlyActiveSet false and set ids {3, 7}, card 5 gets null, while card 3 gets the
        // callback.
        val removeFromSet: (() -> Unit)? =
            if (
                isAllCardsCategoryMode ||
                !hasActiveSet ||
                (!showOnlyActiveSet && !activeSetIdsSet.contains(card.id))
            ) {
                null
            } else {
                remember(actions, card) { { actions.onRemoveCardFromActiveSet(card.id) } }
            }
        // Adding is offered only while the list is filtered to cards missing from the active set.
        val addToSet: (() -> Unit)? =
            if (isAllCardsCategoryMode || !hasActiveSet || !showOnlyNotInActiveSet) {
                null
            } else {
                remember(actions, card) { { actions.onAddCardToActiveSet(card.id) } }
            }
        // With global availability the card's own unavailableNow overrides the passed
        // isUnavailable flag. Editor selection mode requires an active set outside all-cards mode.
        CardGridItem(
            card = card,
            categories = categories,
            onEdit = remember(actions, card) { { actions.onEditCard(card.id) } },
            onView = remember(actions, card) { { actions.onViewCard(card.id) } },
            onDelete = remember(actions, card) { { actions.onDeleteCard(card.id) } },
            onMoveUp = moveUp,
            onMoveDown = moveDown,
            onToggleInSet = remember(actions, card) { { actions.onToggleCardInSet(card.id) } },
            onToggleAvailability = remember(actions, card) { { actions.onToggleCardAvailability(card.id) } },
            onAddUnavailableAction = remember(actions, card) { { actions.onAddCardToSetAsUnavailable(card.id) } },
            onRemoveFromActiveSet = removeFromSet,
            onAddToActiveSet = addToSet,
            isUnavailable = if (usesGlobalAvailability) card.unavailableNow else isUnavailable,
            showUnavailableCornerAction =
                !isAllCardsCategoryMode && showUnavailableCardsInActiveSet,
            useGlobalVocabularyAvailability = usesGlobalAvailability,
            inEditorSelectionMode = !isAllCardsCategoryMode && hasActiveSet,
        )
    }
}
