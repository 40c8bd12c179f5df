/*
 * Renders one lazy-grid cell for either a category tile or a card tile, connecting it to lifecycle
 * swipe gestures, a long-press context menu and the caller's callbacks, which take an id. The
 * class keeps every flag and callback as constructor state, and invoke branches on the model type,
 * building the same set of closures in both branches. Three MutableState holders are shared across
 * cells: contextMenuItemKey records which cell's menu is open by its itemKey, while draggedItemKey
 * and moveModeItemKey decide whether a long press may open it. Each menu action that the cell
 * handles sets contextMenuItemKey to null before forwarding the id.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card

/**
 * One instance describes a single grid cell. itemKey identifies the cell within the shared
 * MutableState holders, so two cells with the same key would open and close their menus together.
 */
internal class CategoryGridItemContent(
    private val gridItem: CategoryGridItemModel,
    private val onCategoryClick: (Int) -> Unit,
    private val onSingleCardAction: (Card) -> Unit,
    private val hasSelectedSet: Boolean,
    private val itemKey: String,
    private val enableLifecycleSwipes: Boolean,
    private val isAdminDragDropEnabled: Boolean,
    private val showDisabledCards: Boolean,
    private val extraItemsInSet: Boolean,
    private val onAddCategoryToSet: (Int) -> Unit,
    private val onAddCardToSet: (Int) -> Unit,
    private val onToggleCategoryAvailability: (Int) -> Unit,
    private val onToggleCardAvailability: (Int) -> Unit,
    private val onRemoveCategoryFromSet: (Int) -> Unit,
    private val onRemoveCardFromSet: (Int) -> Unit,
    private val onToggleCardGlobalAvailability: (Int) -> Unit,
    private val onDeleteCategory: (Int) -> Unit,
    private val onDeleteCard: (Int) -> Unit,
    private val gridCellAlignment: Alignment,
    private val draggedItemKey: MutableState<String?>,
    private val moveModeItemKey: MutableState<String?>,
    private val contextMenuItemKey: MutableState<String?>,
    private val categories: List<CategoryEntity>,
    private val renderedItemWidth: Float,
    private val selectedCards: List<Card>,
    private val showAdminLifecycleControls: Boolean,
    private val onEditCategory: (Int) -> Unit,
    private val onEditCard: (Int) -> Unit
) {
    /**
     * Reads the shared state holders during composition, so a change to draggedItemKey,
     * moveModeItemKey or contextMenuItemKey recomposes this cell. The long-click handler and the
     * menu's expanded flag are then rebuilt from the new values.
     */
    @Composable
    fun invoke(scope: LazyGridItemScope) {
        // Binding gridItem to model gives each branch a typed reference, so the branch can reach
        // model.category or model.card directly.
        when (val model = gridItem) {
            is CategoryGridItemModel.CategoryTile -> {
                // A plain tap on a category hands its id to onCategoryClick.
                val onClick = { onCategoryClick(model.category.id) }
                // Long press opens the context menu only while nothing is being dragged or moved
                val onLongClick = if (hasSelectedSet && draggedItemKey.value == null && moveModeItemKey.value == null) {
                    { contextMenuItemKey.value = itemKey }
                } else {
                    // A long press can open the menu only when a set is selected and neither a
                    // drag nor a move is in progress. For example, hasSelectedSet true with
                    // draggedItemKey "k1" yields null here, not a lambda.
                    null
                }
                // Swipes follow enableLifecycleSwipes only while admin drag-and-drop is off. For
                // example, true and true gives false, so this cell never turns on both gestures at
                // once.
                val lifecycleSwipeEnabled = enableLifecycleSwipes && !isAdminDragDropEnabled
                // A left swipe adds the category to the set. The trailing Unit fixes the lambda's
                // type as () -> Unit.
                val onLeftAction = { onAddCategoryToSet(model.category.id); Unit }
                // A right swipe toggles the category's availability.
                val onRightAction = { onToggleCategoryAvailability(model.category.id); Unit }
                // Left-from-drag removes the category from the set, which reverses onLeftAction.
                val onLeftFromDrag = { onRemoveCategoryFromSet(model.category.id); Unit }
                // Categories get an empty lambda here, so a right-from-drag gesture on a category
                // triggers no callback.
                val onRightFromDrag = {}
                // The delete swipe passes the category id to onDeleteCategory.
                val onSwipeDelete = { onDeleteCategory(model.category.id); Unit }
                // The outer swipe modifier is applied with isAdminMode false, then stretched to
                // full cell width and tagged. For example, category id 7 gets the tag
                // "adminExtraCategory_7".
                val swipeableModifier = Modifier
                    .communicatorLifecycleSwipe(
                        enabled = lifecycleSwipeEnabled,
                        isAdminMode = false,
                        swipeContextKey = itemKey,
                        gridItem = gridItem,
                        hasSelectedSet = hasSelectedSet,
                        showDisabledCards = showDisabledCards,
                        extraItemsInSet = extraItemsInSet,
                        onLeftAction = onLeftAction,
                        onRightAction = onRightAction,
                        onLeftFromDrag = onLeftFromDrag,
                        onRightFromDrag = onRightFromDrag,
                        onSwipeDelete = onSwipeDelete
                    )
                    .fillMaxWidth()
                    .testTag("adminExtraCategory_${model.category.id}")

                // Because every cell compares against the same shared key, at most one cell's menu
                // reports expanded at any time.
                val contextMenuExpanded = contextMenuItemKey.value == itemKey
                // The Box stacks the tile and its menu in one cell, both aligned by
                // gridCellAlignment.
                Box(
                    modifier = swipeableModifier,
                    contentAlignment = gridCellAlignment
                ) {
                    // The tile gets its own communicatorLifecycleSwipe call, this time with
                    // isInMoveMode false, sharing the closures built above. renderedItemWidth is
                    // treated as a dp count, so 96f becomes 96.dp.
                    CategoryGridItem(
                        category = model.category,
                        categories = categories,
                        previewCards = model.previewCards,
                        isUnavailable = model.isUnavailable,
                        itemWidth = renderedItemWidth.dp,
                        onClick = onClick,
                        onLongClick = onLongClick,
                        gridCellAlignment = gridCellAlignment,
                        modifier = Modifier.communicatorLifecycleSwipe(
                            enabled = lifecycleSwipeEnabled,
                            isInMoveMode = false,
                            swipeContextKey = itemKey,
                            gridItem = gridItem,
                            hasSelectedSet = hasSelectedSet,
                            showDisabledCards = showDisabledCards,
                            extraItemsInSet = extraItemsInSet,
                            onLeftAction = onLeftAction,
                            onRightAction = onRightAction,
                            onLeftFromDrag = onLeftFromDrag,
                            onRightFromDrag = onRightFromDrag,
                            onSwipeDelete = onSwipeDelete
                        )
                    )
                    // Each menu action clears contextMenuItemKey first and then calls the matching
                    // category callback with the id. Select, duplicate, copy and share are empty
                    // lambdas, and the accessibility toggle only closes the menu. isAdminMode
                    // comes from showAdminLifecycleControls, not from the swipe flags.
                    AdminItemContextMenu(
                        expanded = contextMenuExpanded,
                        item = model,
                        extraItemsInSet = extraItemsInSet,
                        hasSelectedSet = hasSelectedSet,
                        showDisabledCards = showDisabledCards,
                        isAdminMode = showAdminLifecycleControls,
                        isSelected = false,
                        activeIconTints = emptyMap(),
                        inactiveIconTints = emptyMap(),
                        onDismiss = { contextMenuItemKey.value = null },
                        onEdit = {
                            contextMenuItemKey.value = null
                            onEditCategory(model.category.id)
                        },
                        onSelect = {},
                        onDuplicate = {},
                        onCopy = {},
                        onShare = {},
                        onAddToSet = {
                            contextMenuItemKey.value = null
                            onAddCategoryToSet(model.category.id)
                        },
                        onRemoveFromSet = {
                            contextMenuItemKey.value = null
                            onRemoveCategoryFromSet(model.category.id)
                        },
                        onToggleEnabled = {
                            contextMenuItemKey.value = null
                            onToggleCategoryAvailability(model.category.id)
                        },
                        onToggleAccessibilityDisabled = {
                            contextMenuItemKey.value = null
                        },
                        onDelete = {
                            contextMenuItemKey.value = null
                            onDeleteCategory(model.category.id)
                        }
                    )
                }
            }
            is CategoryGridItemModel.CardTile -> {
                // A card tap passes the whole Card rather than its id, unlike every other callback
                // in this class.
                val onClick = { onSingleCardAction(model.card) }
                // Long press opens the context menu only while nothing is being dragged or moved
                val onLongClick = if (hasSelectedSet && draggedItemKey.value == null && moveModeItemKey.value == null) {
                    { contextMenuItemKey.value = itemKey }
                } else {
                    // This uses the same long-press rule as category tiles: a selected set, no
                    // drag and no move, or else null.
                    null
                }
                // This is the same swipe gate as for categories. Admin drag-and-drop overrides
                // enableLifecycleSwipes.
                val lifecycleSwipeEnabled = enableLifecycleSwipes && !isAdminDragDropEnabled
                // Selection is matched by id, so a different Card instance with the same id still
                // counts. An empty selectedCards list gives false.
                val isSelected = selectedCards.any { it.id == model.card.id }
                // Card swipes mirror the category mapping: a left swipe adds the card to the set.
                val onLeftAction = { onAddCardToSet(model.card.id); Unit }
                // A right swipe toggles the card's availability within the set context.
                val onRightAction = { onToggleCardAvailability(model.card.id); Unit }
                // Left-from-drag removes the card from the set.
                val onLeftFromDrag = { onRemoveCardFromSet(model.card.id); Unit }
                // Unlike categories, cards do have a right-from-drag action, which toggles global
                // availability.
                val onRightFromDrag = { onToggleCardGlobalAvailability(model.card.id); Unit }
                // The delete swipe forwards the card id to onDeleteCard.
                val onSwipeDelete = { onDeleteCard(model.card.id); Unit }
                // Apart from the closures, this matches the category modifier. For example, card
                // id 12 is tagged "adminExtraCard_12".
                val swipeableModifier = Modifier
                    .communicatorLifecycleSwipe(
                        enabled = lifecycleSwipeEnabled,
                        isAdminMode = false,
                        swipeContextKey = itemKey,
                        gridItem = gridItem,
                        hasSelectedSet = hasSelectedSet,
                        showDisabledCards = showDisabledCards,
                        extraItemsInSet = extraItemsInSet,
                        onLeftAction = onLeftAction,
                        onRightAction = onRightAction,
                        onLeftFromDrag = onLeftFromDrag,
                        onRightFromDrag = onRightFromDrag,
                        onSwipeDelete = onSwipeDelete
                    )
                    .fillMaxWidth()
                    .testTag("adminExtraCard_${model.card.id}")

                // As with categories, this card's menu is expanded only while the shared key
                // equals this cell's itemKey.
                val contextMenuExpanded = contextMenuItemKey.value == itemKey
                Box(
                    modifier = swipeableModifier,
                    contentAlignment = gridCellAlignment
                ) {
                    // isUnavailable is true if either the tile's own flag or
                    // gridItem.isGloballyUnavailable() is true. For example, false plus true gives
                    // true, so either source marks the card unavailable.
                    CardGridItem(
                        card = model.card,
                        categories = categories,
                        itemWidth = renderedItemWidth.dp,
                        isSelected = isSelected,
                        isUnavailable = model.isUnavailable || gridItem.isGloballyUnavailable(),
                        onClick = onClick,
                        onLongClick = onLongClick,
                        gridCellAlignment = gridCellAlignment,
                        modifier = Modifier.communicatorLifecycleSwipe(
                            enabled = lifecycleSwipeEnabled,
                            isInMoveMode = false,
                            swipeContextKey = itemKey,
                            gridItem = gridItem,
                            hasSelectedSet = hasSelectedSet,
                            showDisabledCards = showDisabledCards,
                            extraItemsInSet = extraItemsInSet,
                            onLeftAction = onLeftAction,
                            onRightAction = onRightAction,
                            onLeftFromDrag = onLeftFromDrag,
                            onRightFromDrag = onRightFromDrag,
                            onSwipeDelete = onSwipeDelete
                        )
                    )
                    // Card menu actions mirror the category menu, but the accessibility toggle
                    // calls onToggleCardGlobalAvailability after closing. That is the same
                    // callback the right-from-drag swipe uses.
                    AdminItemContextMenu(
                        expanded = contextMenuExpanded,
                        item = model,
                        extraItemsInSet = extraItemsInSet,
                        hasSelectedSet = hasSelectedSet,
                        showDisabledCards = showDisabledCards,
                        isAdminMode = showAdminLifecycleControls,
                        isSelected = false,
                        activeIconTints = emptyMap(),
                        inactiveIconTints = emptyMap(),
                        onDismiss = { contextMenuItemKey.value = null },
                        onEdit = {
                            contextMenuItemKey.value = null
                            onEditCard(model.card.id)
                        },
                        onSelect = {},
                        onDuplicate = {},
                        onCopy = {},
                        onShare = {},
                        onAddToSet = {
                            contextMenuItemKey.value = null
                            onAddCardToSet(model.card.id)
                        },
                        onRemoveFromSet = {
                            contextMenuItemKey.value = null
                            onRemoveCardFromSet(model.card.id)
                        },
                        onToggleEnabled = {
                            contextMenuItemKey.value = null
                            onToggleCardAvailability(model.card.id)
                        },
                        onToggleAccessibilityDisabled = {
                            contextMenuItemKey.value = null
                            onToggleCardGlobalAvailability(model.card.id)
                        },
                        onDelete = {
                            contextMenuItemKey.value = null
                            onDeleteCard(model.card.id)
                        }
                    )
                }
            }
        }
    }
}
