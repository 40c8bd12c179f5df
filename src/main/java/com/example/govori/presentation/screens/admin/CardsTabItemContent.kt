package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.DismissDirection
import androidx.compose.material.SwipeToDismiss
import androidx.compose.material.rememberDismissState
import androidx.compose.runtime.Composable

import com.example.govori.domain.model.Card
import com.example.govori.ui.composables.CardGridItem
import com.example.govori.ui.screens.CardSortMethod

/**
 * Renders one card of the admin cards grid; with an active set the card is swipeable, otherwise it
 * shows the full action set.
 */
@Composable
private fun LazyGridItemScope.CardsTabItemContent(
    items: List<Card>,
    hasActiveSet: Boolean,
    actions: AdminScreenActions,
    cardSortMethod: CardSortMethod,
    categories: List<String>,
    showUnavailableCardsInActiveSet: Boolean,
    itemIndex: Int
) {
    // itemIndex must be within items, or this throws.
    val card = items[itemIndex]
    if (hasActiveSet) {
        // The swipe result is routed through dismissStateAction, so what a swipe does and whether
        // it settles is decided there.
        val dismissState = rememberDismissState { value ->
            dismissStateAction(actions, card)(value)
        }
        // Both swipe directions are enabled and the background is empty, so nothing is drawn
        // behind the card while it moves.
        SwipeToDismiss(
            state = dismissState,
            directions = setOf(
                DismissDirection.EndToStart,
                DismissDirection.StartToEnd,
            ),
            background = { },
            dismissContent = {
                swipeCardContent(
                    cardSortMethod = cardSortMethod,
                    actions = actions,
                    card = card,
                    categories = categories,
                    showUnavailableCardsInActiveSet = showUnavailableCardsInActiveSet,
                    hasActiveSet = hasActiveSet
                )
            }
        )
    } else {
        // Move up and move down only make sense in custom order; passing null lets CardGridItem
        // drop these actions under other sort methods.
        val onCustomOrderAction =
            if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                customOrderAction(actions, card)
            } else {
                null
            }
        val onCustomOrderSecondAction =
            if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                customOrderSecondAction(actions, card)
            } else {
                null
            }
        // Edit mode follows card.unavailableNow, and selection mode is always off here.
        CardGridItem(
            card = card,
            categories = categories,
            onCardRemoveFromRotation = cardAction2(actions, card),
            onCardAddToRotation = cardAction3(actions, card),
            onCardAddToRest = cardAction4(actions, card),
            onCardMoveUp = onCustomOrderAction,
            onCardMoveDown = onCustomOrderSecondAction,
            onCardEdit = cardAction5(actions, card),
            onCardComplain = cardAction6(actions, card),
            onCardDelete = cardAction7(actions, card),
            isEditModeEnabled = card.unavailableNow,
            isSelectionMode = false,
            hideActionsInEditMode = true,
            hasActiveSet = hasActiveSet
        )
    }
}
