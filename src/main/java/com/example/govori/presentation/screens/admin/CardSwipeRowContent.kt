/*
 * Renders one card in the admin list by passing CardGridItem the card, its categories, display
 * flags and callbacks that each forward this card's id to the admin actions. Each callback is
 * cached with remember keyed on actions and card, so a new object is built only when one of them
 * changes.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.ui.composables.CardGridItem
import com.example.govori.ui.screens.CardSortMethod

// Content shown inside the swipe-to-dismiss row of a card
@Composable
internal fun RowScope.CardSwipeRowContent(
    cardSortMethod: CardSortMethod,
    actions: AdminScreenActions,
    card: Card,
    inActiveSet: Boolean,
    categories: List<CategoryEntity>,
    isUnavailable: Boolean,
    showUnavailableCardsInActiveSet: Boolean,
    hasActiveSet: Boolean
) {
    // onRemoveFromSet is passed only while the card is in the active set, otherwise null;
    // hasActiveSet and showUnavailableCardsInActiveSet go through as canManageActiveSet and
    // showUnavailableFeatures.
    CardGridItem(
        card = card,
        categories = categories,
        onView = remember(actions, card) { CardViewAction(actions, card) },
        onEdit = remember(actions, card) { CardEditAction(actions, card) },
        onDelete = remember(actions, card) { CardDeleteAction(actions, card) },
        onMoveUp = if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) remember(actions, card) {
            // Move handlers exist only under CUSTOM_ORDER; for any other sort method both onMoveUp
            // and onMoveDown are null.
            CardMoveUpAction(actions, card)
        } else null,
        onMoveDown = if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) remember(actions, card) {
            CardMoveDownAction(actions, card)
        } else null,
        onToggleInSet = remember(actions, card) { CardToggleInSetAction(actions, card) },
        onToggleAvailability = remember(actions, card) { CardToggleAvailabilityAction(actions, card) },
        onAddToSetAsUnavailable = remember(actions, card) { CardAddUnavailableAction(actions, card) },
        onRemoveFromSet = if (inActiveSet) remember(actions, card) {
            { actions.onRemoveCardFromActiveSet(card.id) }
        } else null,
        isUnavailable = isUnavailable,
        showUnavailableFeatures = showUnavailableCardsInActiveSet,
        canManageActiveSet = hasActiveSet,
    )
}
