/*
 * Renders one admin card tile. It works out the card's text colour from the category it inherits
 * from and the current light or dark theme, and keeps the open flag of the long-press menu. It
 * hands both, with the callbacks and flags, to CardGridItemContent, which draws the tile inside a
 * fixed-width Column tagged with the card id. The menu flag is held here so it survives
 * recomposition. The colour is cached until the card, the category list or the theme changes.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.utils.CommunicatorGeometry
import com.example.govori.utils.resolveBackendTextColor
import com.example.govori.utils.resolveInheritedCardAppearance

/**
 * One card of the admin grid, as wide as an admin tile: its picture and name (in the colour it inherits from its category);
 * a tap views it, a long press opens its menu (edit, view, delete, move, availability, set
 * membership). A null move, remove or add callback leaves that menu entry out.
 */
@Composable
fun CardGridItem(
    card: Card,
    categories: List<CategoryEntity>,
    onEdit: () -> Unit,
    onView: () -> Unit,
    onDelete: () -> Unit,
    onMoveUp: (() -> Unit)? = null,
    onMoveDown: (() -> Unit)? = null,
    onToggleInSet: () -> Unit = {},
    onToggleAvailability: () -> Unit = {},
    onAddToSetAsUnavailable: () -> Unit = {},
    onRemoveFromSet: (() -> Unit)? = null,
    onAddToSet: (() -> Unit)? = null,
    isUnavailable: Boolean = false,
    showUnavailableFeatures: Boolean = false,
    showGlobalAvailabilityControls: Boolean = false,
    canManageActiveSet: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Keyed on card.id, so when this slot is reused for another card the menu starts closed
    // instead of keeping the previous card's open state.
    val showMenu = remember(card.id) { mutableStateOf(false) }
    val isDark = isSystemInDarkTheme()
    // Inherited appearance supplies the raw colour and class, and resolveBackendTextColor turns
    // them into the colour for the current theme, so switching to dark mode recomputes it.
    val textColor = remember(card, categories, isDark) {
        val inherited = resolveInheritedCardAppearance(card, categories)
        resolveBackendTextColor(inherited.textColor, inherited.textClass, isDark)
    }
    Column(modifier = modifier.width(CommunicatorGeometry.adminTileWidthDp().dp).testTag("adminCard_" + card.id)) {
        // CardGridItemContent returns a function that is invoked here with the Column's scope as
        // receiver, so its children are laid out in this Column.
        CardGridItemContent(
            onView = onView,
            showMenu = showMenu,
            card = card,
            cardTextColor = textColor,
            isUnavailable = isUnavailable,
            onEdit = onEdit,
            onDelete = onDelete,
            onMoveUp = onMoveUp,
            onMoveDown = onMoveDown,
            showUnavailableCardsInActiveSet = showUnavailableFeatures,
            hasActiveSet = canManageActiveSet,
            showGlobalAvailabilityControls = showGlobalAvailabilityControls,
            onToggleAvailability = onToggleAvailability,
            onRemoveFromSet = onRemoveFromSet,
            onAddToActiveSet = onAddToSet,
        )(this)
    }
}
