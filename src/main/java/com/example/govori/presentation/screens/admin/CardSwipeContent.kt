/*
 * Holds what one admin card row needs. When it is invoked as a composable inside a RowScope, it
 * draws a CardGridItem whose callbacks each pass the card's id to the matching AdminScreenActions
 * method. Move-up and move-down are offered only under CUSTOM_ORDER sorting. The two flags are
 * passed through to decide whether unavailable-card features and active-set management are
 * enabled.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.example.govori.domain.model.Card
import com.example.govori.ui.composables.CardGridItem

internal class CardSwipeContent(
    private val cardSortMethod: com.example.govori.ui.screens.CardSortMethod,
    private val actions: AdminScreenActions,
    private val card: Card,
    private val categories: List<com.example.govori.data.CategoryEntity>,
    private val showUnavailableCardsInActiveSet: Boolean,
    private val hasActiveSet: Boolean
) {
    /**
     * For any sort method other than CUSTOM_ORDER, onMoveUp and onMoveDown receive null instead of
     * a lambda, so reordering actions exist only when the order is manual. Every other callback is
     * always supplied.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
                                    // Контент с кнопками ⬆️⬇️⚙️🗑️
                                    CardGridItem(
                                        card = card,
                                        categories = categories,
                                        onEdit = { actions.onEditCard(card.id) },
                                        onView = { actions.onViewCard(card.id) },
                                        onDelete = { actions.onDeleteCard(card.id) },
                                        onMoveUp = if (cardSortMethod == com.example.govori.ui.screens.CardSortMethod.CUSTOM_ORDER) { { actions.onMoveCardUp(card.id) } } else null, // Только при ручном порядке
                                        onMoveDown = if (cardSortMethod == com.example.govori.ui.screens.CardSortMethod.CUSTOM_ORDER) { { actions.onMoveCardDown(card.id) } } else null, // Только при ручном порядке
                                        onAddToSetAsUnavailable = { actions.onAddCardToSetAsUnavailable(card.id) }, // Добавляем как недоступную
                                        onAddToSet = { actions.onAddCardToActiveSet(card.id) },
                                        showUnavailableFeatures = showUnavailableCardsInActiveSet,
                                        canManageActiveSet = hasActiveSet
                                    )
    }

}
