/*
 * Draws one grid item per card in a FlowRow and turns horizontal swipes into active-set actions on
 * AdminScreenActions. When an active set exists, each item is wrapped in SwipeToDismiss. Each
 * swipe's outcome depends on three things: whether the card's id is in activeSetIdsSet, whether it
 * is in unavailableSet, and whether showUnavailableCardsInActiveSet is on. When no active set
 * exists, the same item is drawn at reduced opacity with no swipe handling. Both branches pass the
 * grid item identical callbacks, so menu actions behave the same either way.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.DismissDirection
import androidx.compose.material.DismissValue
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.SwipeToDismiss
import androidx.compose.material.rememberDismissState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.ui.composables.CardGridItem
import com.example.govori.ui.screens.CardSortMethod

import java.util.HashSet

/**
 * The two HashSets are queried only by card id. hasActiveSet alone decides whether swipes are
 * enabled, and it is also forwarded as canManageActiveSet.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterialApi::class)
@Composable
fun FlowRowScope.CardsTabFlowRowContent(
    extraCardsInCategory: List<Card>,
    unavailableSet: HashSet<Int>,
    activeSetIdsSet: HashSet<Int>,
    hasActiveSet: Boolean,
    showUnavailableCardsInActiveSet: Boolean,
    actions: AdminScreenActions,
    cardSortMethod: CardSortMethod,
    categories: List<CategoryEntity>
) {
    // key(card.id) ties each card's remembered dismiss state and state holders to its id, so
    // reordering or removing cards does not hand one card's swipe state to another.
    extraCardsInCategory.forEach { card ->
        key(card.id) {
            // Both lookups are repeated on every recomposition, so the flags always match the sets
            // passed in this time.
            val isUnavailable = unavailableSet.contains(card.id)
            val isInActiveSet = activeSetIdsSet.contains(card.id)
            if (hasActiveSet) {
                // The confirm lambda given to rememberDismissState can outlive the composition
                // that created it. These holders let it read the latest flags, so a swipe right
                // after a toggle acts on the new membership instead of the old one.
                val currentIsUnavailable = rememberUpdatedState(isUnavailable)
                val currentIsInActiveSet = rememberUpdatedState(isInActiveSet)
                val currentShowUnavailable = rememberUpdatedState(showUnavailableCardsInActiveSet)
                // Свайп только вызывает действие, сама карточка не смахивается
                val dismissState = rememberDismissState(
                    confirmStateChange = { swipeValue ->
                        when (swipeValue) {
                            // A swipe toward the start edge (leftward in left-to-right layouts).
                            // With unavailable cards shown, a member that is unavailable gets its
                            // availability toggled, a member that is available is left alone, and
                            // a non-member is added to the set.
                            DismissValue.DismissedToStart -> {
                                if (currentShowUnavailable.value) {
                                    if (currentIsInActiveSet.value && currentIsUnavailable.value) {
                                        // Карточка в наборе и недоступна - переключаем доступность
                                        actions.onToggleCardAvailability(card.id)
                                    } else if (currentIsInActiveSet.value && !currentIsUnavailable.value) {
                                        // Карточка в наборе и доступна - ничего не делаем
                                    } else {
                                        // Карточка не в активном наборе - добавляем
                                        actions.onAddCardToActiveSet(card.id)
                                    }
                                } else {
                                    // With unavailable cards hidden, a swipe toward start only
                                    // ever adds cards that are not yet members.
                                    if (currentIsInActiveSet.value) {
                                        // Карточка уже в наборе - ничего не делаем
                                    } else {
                                        // Карточка не в наборе - добавляем в набор
                                        actions.onAddCardToActiveSet(card.id)
                                    }
                                }
                                // Returning false rejects the dismiss, so the item springs back
                                // and stays in the grid. Only the action call changes data.
                                false
                            }
                            // A swipe toward the end edge (rightward in left-to-right layouts).
                            // With unavailable cards shown, a member that is unavailable is
                            // removed from the set, and a member that is available has its
                            // availability toggled. A non-member has no branch here, so nothing
                            // happens.
                            DismissValue.DismissedToEnd -> {
                                if (currentShowUnavailable.value) {
                                    if (currentIsInActiveSet.value && currentIsUnavailable.value) {
                                        // Карточка в наборе и недоступна - удаляем из активного набора
                                        actions.onRemoveCardFromActiveSet(card.id)
                                    } else if (currentIsInActiveSet.value && !currentIsUnavailable.value) {
                                        // Карточка в наборе и доступна - переключаем доступность
                                        actions.onToggleCardAvailability(card.id)
                                    }
                                } else {
                                    // With unavailable cards hidden, a swipe toward end only
                                    // removes members. Example: a card whose id is absent from
                                    // activeSetIdsSet produces no call.
                                    if (currentIsInActiveSet.value) {
                                        // Карточка в наборе - удаляем из набора
                                        actions.onRemoveCardFromActiveSet(card.id)
                                    } else {
                                        // Карточка не в наборе - ничего не делаем
                                    }
                                }
                                // As with the other direction, the change is refused so the card
                                // never leaves the layout.
                                false
                            }
                            else -> false
                        }
                    }
                )
                // Both swipe directions are enabled, and the empty background means nothing is
                // revealed behind the card while it is dragged.
                SwipeToDismiss(
                    state = dismissState,
                    directions = setOf(DismissDirection.StartToEnd, DismissDirection.EndToStart),
                    background = {},
                    dismissContent = {
                        CardGridItem(
                            card = card,
                            categories = categories,
                            onEdit = { actions.onEditCard(card.id) },
                            onView = { actions.onViewCard(card.id) },
                            onDelete = { actions.onDeleteCard(card.id) },
                            onMoveUp = if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                                { actions.onMoveCardUp(card.id) }
                            } else null,
                            onMoveDown = if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                                { actions.onMoveCardDown(card.id) }
                            } else null,
                            onToggleInSet = { actions.onToggleCardInSet(card.id) },
                            onToggleAvailability = { actions.onToggleCardAvailability(card.id) },
                            onAddToSetAsUnavailable = { actions.onAddCardToSetAsUnavailable(card.id) },
                            onRemoveFromSet = if (isInActiveSet) { { actions.onRemoveCardFromActiveSet(card.id) } } else null,
                            onAddToSet = if (!isInActiveSet) { { actions.onAddCardToActiveSet(card.id) } } else null,
                            isUnavailable = isUnavailable,
                            showUnavailableFeatures = showUnavailableCardsInActiveSet,
                            false,
                            canManageActiveSet = hasActiveSet
                        )
                    }
                )
            } else {
                // Without an active set, no swipe state is created at all. The item is drawn at
                // 0.8 alpha, and canManageActiveSet receives false.
                Box(Modifier.alpha(0.8f)) {
                    // Move up and move down are passed only under CUSTOM_ORDER and are otherwise
                    // null. Exactly one of remove-from-set and add-to-set is non-null, chosen by
                    // whether the card is a member of the active set.
                    CardGridItem(
                        card = card,
                        categories = categories,
                        onEdit = { actions.onEditCard(card.id) },
                        onView = { actions.onViewCard(card.id) },
                        onDelete = { actions.onDeleteCard(card.id) },
                        onMoveUp = if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                            { actions.onMoveCardUp(card.id) }
                        } else null,
                        onMoveDown = if (cardSortMethod == CardSortMethod.CUSTOM_ORDER) {
                            { actions.onMoveCardDown(card.id) }
                        } else null,
                        onToggleInSet = { actions.onToggleCardInSet(card.id) },
                        onToggleAvailability = { actions.onToggleCardAvailability(card.id) },
                        onAddToSetAsUnavailable = { actions.onAddCardToSetAsUnavailable(card.id) },
                        onRemoveFromSet = if (isInActiveSet) { { actions.onRemoveCardFromActiveSet(card.id) } } else null,
                        onAddToSet = if (!isInActiveSet) { { actions.onAddCardToActiveSet(card.id) } } else null,
                        isUnavailable = isUnavailable,
                        showUnavailableFeatures = showUnavailableCardsInActiveSet,
                        false,
                        canManageActiveSet = hasActiveSet
                    )
                }
            }
        }
    }
}
