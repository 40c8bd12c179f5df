/*
 * Renders one cell of the admin card grid, and the layout depends on whether an active set exists.
 * With an active set, the card is wrapped in a swipe that works in both directions.
 * DismissToActiveSetCallback handles the swipe result and CardSwipeContent draws the card. Without
 * one, it is a plain CardGridItem whose handlers are per-card action objects built from the shared
 * AdminScreenActions. Move up and down handlers are supplied only when the sort method is
 * CUSTOM_ORDER.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.DismissDirection
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.SwipeToDismiss
import androidx.compose.material.rememberDismissState
import androidx.compose.runtime.Composable

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.ui.composables.CardGridItem
import com.example.govori.ui.screens.CardSortMethod

@OptIn(ExperimentalMaterialApi::class)
@Composable
internal fun LazyGridItemScope.CardsTabItemContent(
    items: List<Card>,
    hasActiveSet: Boolean,
    actions: AdminScreenActions,
    cardSortMethod: CardSortMethod,
    categories: List<CategoryEntity>,
    showUnavailableCardsInActiveSet: Boolean,
    itemIndex: Int
) {
    // itemIndex must be a valid index into items, or this lookup throws.
    val card = items[itemIndex]
    if (hasActiveSet) {
        // The swipe result is routed through DismissToActiveSetCallback, so what a swipe does and
        // whether it settles is decided there.
        val dismissState = rememberDismissState { value ->
            DismissToActiveSetCallback(actions, card)(value)
        }
        // The background slot is empty, so nothing is drawn behind the card while it is being
        // dragged.
        SwipeToDismiss(
            state = dismissState,
            directions = setOf(
                DismissDirection.EndToStart,
                DismissDirection.StartToEnd,
            ),
            background = { },
            dismissContent = {
                CardSwipeContent(
                    cardSortMethod = cardSortMethod,
                    actions = actions,
                    card = card,
                    categories = categories,
                    showUnavailableCardsInActiveSet = showUnavailableCardsInActiveSet,
                    hasActiveSet = hasActiveSet
                )(this)
            }
        )
    } else {
        // Under any sort other than CUSTOM_ORDER, both move handlers are null, so CardGridItem
        // gets no move callbacks.
        val onCustomOrderAction =
            if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                CardMoveUpAction(actions, card)
            } else {
                null
            }
        val onCustomOrderSecondAction =
            if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                CardMoveDownAction(actions, card)
            } else {
                null
            }
        // Without an active set, availability is the card's own (unavailableNow) and the menu
        // offers the global availability toggle.
        CardGridItem(
            card = card,
            categories = categories,
            onEdit = CardEditAction(actions, card),
            onView = CardViewAction(actions, card),
            onDelete = CardDeleteAction(actions, card),
            onMoveUp = onCustomOrderAction,
            onMoveDown = onCustomOrderSecondAction,
            onToggleInSet = CardToggleInSetAction(actions, card),
            onToggleAvailability = CardToggleAvailabilityAction(actions, card),
            onAddToSetAsUnavailable = CardAddUnavailableAction(actions, card),
            isUnavailable = card.unavailableNow,
            showUnavailableFeatures = false,
            showGlobalAvailabilityControls = true,
            canManageActiveSet = hasActiveSet
        )
    }
}
