/*
 * Renders one tile of an admin grid, either a category or a card, and wires it into a
 * drag-and-drop, move-mode and context-menu system whose state is shared by all tiles. Each tile
 * compares the item key held in the shared MutableState holders with its own key to decide whether
 * it is dragged, in move mode, a drop target or showing its menu. Gestures go to a
 * DragModifierHandler and to swipe modifiers. Menu actions close the menu and then call the
 * matching category or card callback, chosen by the tile's type.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.utils.SortOverride

/**
 * Holds everything one grid cell needs. The MutableState holders are created by the caller and
 * passed to every tile, so a write from one tile, such as opening a menu or starting a drag, is
 * seen by all the others on their next recomposition.
 */
internal class CategoryGridItemContent(
    private val itemKey: String,
    private val gridItem: CategoryGridItemModel,
    private val gridState: LazyGridState,
    private val isAdminDragDropEnabled: Boolean,
    private val mixedItems: List<CategoryGridItemModel>,
    private val currentParentCategoryId: Int?,
    private val parentCategoryIdForBackDrop: Int?,
    private val categories: List<CategoryEntity>,
    private val cards: List<Card>,
    private val categorySortOverrides: Map<Int, SortOverride>,
    private val cardSortOverrides: Map<Int, SortOverride>,
    private val onMoveCardInTree: (Int, Int?, Int) -> Unit,
    private val onMoveCategoryInTree: (Int, Int?, Int) -> Unit,
    private val onReorderItemsInTree: (List<AdminTreeSortOrderUpdate>) -> Unit,
    private val onCategoryClick: (Int) -> Unit,
    private val onSingleCardAction: (Card) -> Unit,
    private val enableLifecycleSwipes: Boolean,
    private val hasSelectedSet: Boolean,
    private val showDisabledCards: Boolean,
    private val primaryItemsInSet: Boolean,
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
    private val draggedItemKeyState: MutableState<String?>,
    private val moveModeItemKeyState: MutableState<String?>,
    private val dropPreviewState: MutableState<AdminDropPreview?>,
    private val dragStartItemOffsetState: MutableState<Offset>,
    private val dragOffsetState: MutableState<Offset>,
    private val dragPointerOffsetState: MutableState<Offset>,
    private val dragItemsSnapshotState: MutableState<List<CategoryGridItemModel>>,
    private val contextMenuItemKeyState: MutableState<String?>,
    private val renderedItemWidth: Float,
    private val selectedCards: List<Card>,
    private val showAdminLifecycleControls: Boolean,
    private val onEditCategory: (Int) -> Unit,
    private val onEditCard: (Int) -> Unit,
    private val onMoveCategoryUp: (Int) -> Unit,
    private val onMoveCardUp: (Int) -> Unit,
    private val onMoveCategoryDown: (Int) -> Unit,
    private val onMoveCardDown: (Int) -> Unit,
    private val onResetCategoryBoost: (Int) -> Unit,
    private val onResetCardBoost: (Int) -> Unit,
    // Items of the extra section under the grid ("not in set"): they take no part in drag and
    // drop, carry their own test tags and open their menu on long press while a set is selected.
    private val isExtraItem: Boolean = false
) {
    // Declared as an extension on LazyGridItemScope, so it can only be called from inside a lazy
    // grid item. It reads the shared states directly, so it recomposes whenever the drag, move or
    // menu key changes.
    @Composable
    fun LazyGridItemScope.Content() {
        // Only one item can be dragged at a time, because the shared state holds a single key; an
        // item with no key match is treated as idle.
        val isDragged = draggedItemKeyState.value == itemKey
        val inMoveMode = moveModeItemKeyState.value == itemKey
        // True only for a category tile whose id equals the id in a CategoryTile drop preview.
        // Card tiles, a null preview and other preview kinds all give false, because the trailing
        // == true turns the null from the safe call into false.
        val isDropIntoTarget = (gridItem as? CategoryGridItemModel.CategoryTile)?.category?.let { category ->
            dropPreviewState.value is AdminDropPreview.CategoryTile &&
                (dropPreviewState.value as AdminDropPreview.CategoryTile).categoryId == category.id
        } == true
        // Compensates for the dragged item's layout position shifting while the grid reorders
        val currentDraggedOffset = if (isDragged) {
            // If the dragged item has scrolled out of the visible items, the start offset is used
            // instead, so the correction below becomes zero.
            val currentOffset = gridState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.key == itemKey }
                ?.offset
                ?.let { Offset(it.x.toFloat(), it.y.toFloat()) }
                ?: dragStartItemOffsetState.value
            // Example: drag offset (10, 40), start offset (0, 200), current layout offset (0, 100)
            // after a reorder; the result is (10, 140), so the tile is drawn at 100 + 140 = 240,
            // the same as 200 + 40 from its original slot.
            dragOffsetState.value + (dragStartItemOffsetState.value - currentOffset)
        } else {
            Offset.Zero
        }
        // Only the dragged tile gets the translation, the 4% enlargement and the slight
        // transparency; every other tile keeps a plain Modifier.
        val dragVisualModifier = if (isAdminDragDropEnabled && isDragged) {
            Modifier.graphicsLayer {
                translationX = currentDraggedOffset.x
                translationY = currentDraggedOffset.y
                scaleX = 1.04f
                scaleY = 1.04f
                alpha = 0.9f
            }
        } else {
            Modifier
        }
        // zIndex 1 lifts the dragged tile above its neighbours while it is translated across them.
        // The pointerInput keys restart the gesture block when the item, the move-mode flag, the
        // item list or either parent id changes; the state holders are passed into the handler,
        // not used as keys.
        val dragGestureModifier = if (isAdminDragDropEnabled) {
            Modifier
                .zIndex(if (isDragged) 1f else 0f)
                .pointerInput(
                    itemKey,
                    inMoveMode,
                    mixedItems,
                    currentParentCategoryId,
                    parentCategoryIdForBackDrop,
                    block = DragModifierHandler(
                        inMoveMode, itemKey, gridState, mixedItems,
                        draggedItemKeyState, dragOffsetState, dragPointerOffsetState,
                        dragStartItemOffsetState, dragItemsSnapshotState, dropPreviewState,
                        contextMenuItemKeyState, currentParentCategoryId, parentCategoryIdForBackDrop,
                        categories, cards, categorySortOverrides, cardSortOverrides,
                        onMoveCardInTree, onMoveCategoryInTree, onReorderItemsInTree,
                        moveModeItemKeyState, gridItem
                    )
                )
        } else {
            Modifier
        }
        // Branch order matters. The drop-target outline wins and appears only on a different tile
        // while some drag is active; the plain move-mode border appears only when no drag is in
        // progress.
        val dragBorderModifier = when {
            isAdminDragDropEnabled && draggedItemKeyState.value != null && !isDragged && isDropIntoTarget ->
                Modifier.adminDropTargetOutline(MaterialTheme.colorScheme.primary)
            isAdminDragDropEnabled && inMoveMode && draggedItemKeyState.value == null ->
                Modifier.border(2.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small)
            else -> Modifier
        }
        // While any item is in move mode or being dragged, taps on every tile do nothing. The
        // click is still passed as an empty lambda rather than null.
        val isEnabled = moveModeItemKeyState.value == null && draggedItemKeyState.value == null
        val onClick: () -> Unit = if (isEnabled) {
            when (val item = gridItem) {
                is CategoryGridItemModel.CategoryTile -> { { onCategoryClick(item.category.id) } }
                is CategoryGridItemModel.CardTile -> { { onSingleCardAction(item.card) } }
            }
        } else {
            {}
        }
        
        // Extra items need a selected set and no item in move mode; primary items need
        // drag-and-drop enabled and must not be in move mode themselves. Both kinds also need no
        // active drag. Otherwise the long press is null. A long press only stores this key, which
        // opens this tile's menu.
        val onLongClick: (() -> Unit)? = if (
            (if (isExtraItem) hasSelectedSet && moveModeItemKeyState.value == null else isAdminDragDropEnabled && !inMoveMode) &&
            draggedItemKeyState.value == null
        ) {
            { contextMenuItemKeyState.value = itemKey }
        } else null

        // The five lambdas from here on feed the outer swipe modifier and pick the category or
        // card callback once, from the tile type.
        val firstTarget = when (val item = gridItem) {
            is CategoryGridItemModel.CategoryTile -> {
                { onAddCategoryToSet(item.category.id) }
            }
            is CategoryGridItemModel.CardTile -> {
                { onAddCardToSet(item.card.id) }
            }
        }
        val secondTarget = when (val item = gridItem) {
            is CategoryGridItemModel.CategoryTile -> {
                { onToggleCategoryAvailability(item.category.id) }
            }
            is CategoryGridItemModel.CardTile -> {
                { onToggleCardAvailability(item.card.id) }
            }
        }
        val removeTarget = when (val item = gridItem) {
            is CategoryGridItemModel.CategoryTile -> { { onRemoveCategoryFromSet(item.category.id) } }
            is CategoryGridItemModel.CardTile -> { { onRemoveCardFromSet(item.card.id) } }
        }
        // Categories have no global availability action, so their lambda is a no-op.
        val globalToggleTarget = when (val item = gridItem) {
            is CategoryGridItemModel.CategoryTile -> { { } }
            is CategoryGridItemModel.CardTile -> { { onToggleCardGlobalAvailability(item.card.id) } }
        }
        val deleteTarget = when (val item = gridItem) {
            is CategoryGridItemModel.CategoryTile -> { { onDeleteCategory(item.category.id) } }
            is CategoryGridItemModel.CardTile -> { { onDeleteCard(item.card.id) } }
        }
        
        // Modifier order: gesture handling and zIndex come first, then the outer swipe modifier
        // (passed enableGesture = false), full width, the dragged outline and the test tag.
        // Example tag: category 7 in the extra section gives "adminExtraCategory_7", card 7 in the
        // main grid gives "adminCard_7".
        val itemModifier = dragGestureModifier
            .communicatorLifecycleSwipe(
                enabled = enableLifecycleSwipes && !isAdminDragDropEnabled,
                enableGesture = false,
                itemKey = itemKey,
                item = gridItem,
                hasSelectedSet = hasSelectedSet,
                showDisabledCards = showDisabledCards,
                isInSet = primaryItemsInSet,
                onAddToSet = firstTarget,
                onToggleAvailability = secondTarget,
                onRemoveFromSet = removeTarget,
                onToggleGlobalAvailability = globalToggleTarget,
                onSoftDelete = deleteTarget
            )
            .fillMaxWidth()
            .then(
                if (isDragged) Modifier.adminDropTargetOutline(MaterialTheme.colorScheme.primary) else Modifier
            )
            .testTag(
                when (val m = gridItem) {
                    is CategoryGridItemModel.CategoryTile ->
                        (if (isExtraItem) "adminExtraCategory_" else "adminCategory_") + m.category.id
                    is CategoryGridItemModel.CardTile ->
                        (if (isExtraItem) "adminExtraCard_" else "adminCard_") + m.card.id
                }
            )

        // The Box keeps its grid slot and aligns the tile inside it with gridCellAlignment. The
        // drag translation is applied through the tile's own cardModifier, not through this Box.
        Box(modifier = itemModifier, contentAlignment = gridCellAlignment) {
            when (val item = gridItem) {
                is CategoryGridItemModel.CategoryTile -> {
                    // The tile's modifier chain is drop border, then drag visuals, then a second
                    // swipe modifier with includeSemantics = false. Its callbacks are built inline
                    // with the same category ids as the outer ones.
                    CategoryGridItem(
                        category = item.category,
                        allCategories = categories,
                        cards = item.previewCards,
                        isUnavailable = item.isUnavailable,
                        itemWidth = renderedItemWidth.dp,
                        onSelect = onClick,
                        onOpenOptions = onLongClick,
                        cardModifier = dragBorderModifier
                            .then(dragVisualModifier)
                            .communicatorLifecycleSwipe(
                                enabled = enableLifecycleSwipes && !isAdminDragDropEnabled,
                                includeSemantics = false,
                                itemKey = itemKey,
                                item = item,
                                hasSelectedSet = hasSelectedSet,
                                showDisabledCards = showDisabledCards,
                                isInSet = primaryItemsInSet,
                                onAddToSet = { onAddCategoryToSet(item.category.id) },
                                onToggleAvailability = { onToggleCategoryAvailability(item.category.id) },
                                onRemoveFromSet = { onRemoveCategoryFromSet(item.category.id) },
                                onToggleGlobalAvailability = {},
                                onSoftDelete = { onDeleteCategory(item.category.id) }
                            ),
                        contentAlignment = gridCellAlignment
                    )
                }
                is CategoryGridItemModel.CardTile -> {
                    // A card is highlighted when a selected card has the same id, so a different
                    // Card instance with that id still matches. It is locked if it is unavailable
                    // here or globally.
                    CardGridItem(
                        card = item.card,
                        categories = categories,
                        cardWidth = renderedItemWidth.dp,
                        highlighted = selectedCards.any { it.id == item.card.id },
                        locked = item.isUnavailable || isGloballyUnavailable(item),
                        onShortPress = onClick,
                        onLongPress = onLongClick,
                        cardModifier = dragBorderModifier
                            .then(dragVisualModifier)
                            .communicatorLifecycleSwipe(
                                enabled = enableLifecycleSwipes && !isAdminDragDropEnabled,
                                includeSemantics = false,
                                itemKey = itemKey,
                                item = item,
                                hasSelectedSet = hasSelectedSet,
                                showDisabledCards = showDisabledCards,
                                isInSet = primaryItemsInSet,
                                onAddToSet = { onAddCardToSet(item.card.id) },
                                onToggleAvailability = { onToggleCardAvailability(item.card.id) },
                                onRemoveFromSet = { onRemoveCardFromSet(item.card.id) },
                                onToggleGlobalAvailability = { onToggleCardGlobalAvailability(item.card.id) },
                                onSoftDelete = { onDeleteCard(item.card.id) }
                            ),
                        contentAlignment = gridCellAlignment
                    )
                }
            }

            // Every tile composes its menu, but only the tile whose key matches the shared menu
            // key shows it expanded, so at most one menu is open.
            val showContextMenu = contextMenuItemKeyState.value == itemKey
            // Each action first sets the menu key to null to close the menu, then calls the
            // callback for this tile's type. Sort actions are turned off for extra items.
            AdminItemContextMenu(
                expanded = showContextMenu,
                model = gridItem,
                isInSet = primaryItemsInSet,
                hasSetActions = hasSelectedSet,
                showDisabledCards = showDisabledCards,
                showLifecycleControls = showAdminLifecycleControls,
                allowSortActions = !isExtraItem,
                categoryOverrides = categorySortOverrides,
                cardOverrides = cardSortOverrides,
                onDismissRequest = { contextMenuItemKeyState.value = null },
                onEdit = {
                    contextMenuItemKeyState.value = null
                    when (val item = gridItem) {
                        is CategoryGridItemModel.CategoryTile -> onEditCategory(item.category.id)
                        is CategoryGridItemModel.CardTile -> onEditCard(item.card.id)
                    }
                },
                onMoveUp = {
                    contextMenuItemKeyState.value = null
                    when (val item = gridItem) {
                        is CategoryGridItemModel.CategoryTile -> onMoveCategoryUp(item.category.id)
                        is CategoryGridItemModel.CardTile -> onMoveCardUp(item.card.id)
                    }
                },
                onMoveDown = {
                    contextMenuItemKeyState.value = null
                    when (val item = gridItem) {
                        is CategoryGridItemModel.CategoryTile -> onMoveCategoryDown(item.category.id)
                        is CategoryGridItemModel.CardTile -> onMoveCardDown(item.card.id)
                    }
                },
                // Enters move mode for this item and clears any in-progress drag state
                onMove = {
                    contextMenuItemKeyState.value = null
                    moveModeItemKeyState.value = itemKey
                    draggedItemKeyState.value = null
                    dropPreviewState.value = null
                    dragOffsetState.value = Offset.Zero
                    dragPointerOffsetState.value = Offset.Zero
                    dragStartItemOffsetState.value = Offset.Zero
                },
                onResetBoost = {
                    contextMenuItemKeyState.value = null
                    when (val item = gridItem) {
                        is CategoryGridItemModel.CategoryTile -> onResetCategoryBoost(item.category.id)
                        is CategoryGridItemModel.CardTile -> onResetCardBoost(item.card.id)
                    }
                },
                onAddToSet = {
                    contextMenuItemKeyState.value = null
                    when (val item = gridItem) {
                        is CategoryGridItemModel.CategoryTile -> onAddCategoryToSet(item.category.id)
                        is CategoryGridItemModel.CardTile -> onAddCardToSet(item.card.id)
                    }
                },
                onRemoveFromSet = {
                    contextMenuItemKeyState.value = null
                    when (val item = gridItem) {
                        is CategoryGridItemModel.CategoryTile -> onRemoveCategoryFromSet(item.category.id)
                        is CategoryGridItemModel.CardTile -> onRemoveCardFromSet(item.card.id)
                    }
                },
                onToggleAvailability = {
                    contextMenuItemKeyState.value = null
                    when (val item = gridItem) {
                        is CategoryGridItemModel.CategoryTile -> onToggleCategoryAvailability(item.category.id)
                        is CategoryGridItemModel.CardTile -> onToggleCardAvailability(item.card.id)
                    }
                },
                onToggleGlobalAvailability = {
                    contextMenuItemKeyState.value = null
                    val item = gridItem
                    if (item is CategoryGridItemModel.CardTile) {
                        // Only card tiles reach this call; for a category tile this action just
                        // closes the menu.
                        onToggleCardGlobalAvailability(item.card.id)
                    }
                },
                onDelete = {
                    contextMenuItemKeyState.value = null
                    when (val item = gridItem) {
                        is CategoryGridItemModel.CategoryTile -> onDeleteCategory(item.category.id)
                        is CategoryGridItemModel.CardTile -> onDeleteCard(item.card.id)
                    }
                }
            )
        }
    }
}
