/*
 * Renders one card's row inside a swipe-to-dismiss container by wrapping CardGridItem in a
 * translucent box. The constructor captures the card, its flags and the AdminScreenActions. Each
 * callback given to CardGridItem forwards only card.id to the matching action. Which optional
 * callbacks are non-null depends on the sort method and on whether the card is in the active set.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.ui.composables.CardGridItem
import com.example.govori.ui.screens.CardSortMethod

/**
 * Row content shown inside the swipe-to-dismiss container for a single card
 */
internal class CardSwipeContent(
    private val method: CardSortMethod,
    private val actions: AdminScreenActions,
    private val card: Card,
    private val inActiveSet: Boolean,
    private val categories: List<CategoryEntity>,
    private val isUnavailable: Boolean,
    private val showUnavailableCardsInActiveSet: Boolean,
    private val hasActiveSet: Boolean
) : @Composable RowScope.() -> Unit {

    /**
     * Called with the RowScope receiver of the function type this class implements, but the scope
     * itself is not used.
     */
    @Composable
    override fun invoke(scope: RowScope) {
        // Draws the whole card at 0.8 alpha, pinned to the top-start corner.
        Box(
            modifier = Modifier.alpha(0.8f),
            contentAlignment = Alignment.TopStart
        ) {
            // Move callbacks exist only under CUSTOM_ORDER. Exactly one of remove-from-set or
            // add-to-set is non-null, chosen by inActiveSet. AI mode is always off.
            CardGridItem(
                card = card,
                categories = categories,
                onClick = { actions.onEditCard(card.id) },
                onView = { actions.onViewCard(card.id) },
                onDelete = { actions.onDeleteCard(card.id) },
                onMoveUp = if (method == CardSortMethod.CUSTOM_ORDER) { { actions.onMoveCardUp(card.id) } } else null,
                onMoveDown = if (method == CardSortMethod.CUSTOM_ORDER) { { actions.onMoveCardDown(card.id) } } else null,
                onToggleInSet = { actions.onToggleCardInSet(card.id) },
                onToggleAvailability = { actions.onToggleCardAvailability(card.id) },
                onAddToSetAsUnavailable = { actions.onAddCardToSetAsUnavailable(card.id) },
                onRemoveFromSetExplicitly = if (inActiveSet) { { actions.onRemoveCardFromActiveSet(card.id) } } else null,
                onAddToSetExplicitly = if (!inActiveSet) { { actions.onAddCardToActiveSet(card.id) } } else null,
                isUnavailable = isUnavailable,
                isActiveSetScreen = showUnavailableCardsInActiveSet,
                isAIMode = false,
                hasActiveSet = hasActiveSet
            )
        }
    }
}
