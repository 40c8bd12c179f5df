package com.example.govori.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.utils.SortOverride

private fun getNextSortOrderInCategory(
    targetCategoryId: Int?,
    allCategories: List<CategoryEntity>,
    allCards: List<Card>,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>,
    skippedKey: String
): Int {
    val allOrders = mutableListOf<Int>()
    allCategories.filter {
        val isTarget = it.parentId == targetCategoryId
        // The skipped item is matched by its mixed-grid key, so the item being moved is not
        // counted against its own new position.
        val isNotSkipped = getMixedItemKey(CategoryGridItemModel.CategoryTile(it, emptyList(), false)) != skippedKey
        isTarget && isNotSkipped
    }.forEach { cat ->
        val order = categorySortOverrides[cat.id]?.sortOrder ?: cat.sortOrder
        allOrders.add(order)
    }
    allCards.filter {
        val isTarget = it.categoryId == targetCategoryId
        // Card keys are compared as "card_<id>" and must match the key format that produced
        // skippedKey.
        val isNotSkipped = "card_${it.id}" != skippedKey
        isTarget && isNotSkipped
    }.forEach { card ->
        val order = cardSortOverrides[card.id]?.sortOrder ?: card.sortOrder
        allOrders.add(order)
    }
    // New items go 1000 past the current maximum, leaving room to insert between neighbours later.
    // Example: orders 0, 1000 and 2500 give 3500; an empty category gives 1000.
    return (allOrders.maxOrNull() ?: 0) + 1000
}

/**
 * Returns true when sourceId appears anywhere in the ancestor chain of potentialChildId; an
 * unknown child id gives false. The child itself is not compared with sourceId.
 */
private fun isDescendantCategory(
    allCategories: List<CategoryEntity>,
    sourceId: Int,
    potentialChildId: Int
): Boolean {
    val child = allCategories.find { it.id == potentialChildId } ?: return false
    var current = child.parentId
    // Walks up the parent chain; the visited set stops on cyclic parent links.
    val visited = mutableSetOf<Int>()
    while (current != null && visited.add(current)) {
        if (current == sourceId) return true
        // A parent id missing from the list ends the walk with false.
        current = allCategories.find { it.id == current }?.parentId
    }
    return false
}

private fun Modifier.communicatorLifecycleSwipe(
    enabled: Boolean,
    enableGesture: Boolean = true,
    includeSemantics: Boolean = true,
    itemKey: String,
    item: CategoryGridItemModel,
    hasSelectedSet: Boolean,
    showDisabledCards: Boolean,
    isInSet: Boolean,
    onAddToSet: () -> Unit,
    onToggleAvailability: () -> Unit,
    onRemoveFromSet: () -> Unit,
    onToggleGlobalAvailability: () -> Unit,
    onSoftDelete: () -> Unit
): Modifier {
    // When disabled, neither semantics nor gesture handling is added.
    if (!enabled) return this
    val leftAction = resolveSwipeAction(
        item = item,
        hasSelectedSet = hasSelectedSet,
        showDisabledCards = showDisabledCards,
        isInSet = isInSet,
        direction = CommunicatorSwipeDirection.LEFT
    )
    val rightAction = resolveSwipeAction(
        item = item,
        hasSelectedSet = hasSelectedSet,
        showDisabledCards = showDisabledCards,
        isInSet = isInSet,
        direction = CommunicatorSwipeDirection.RIGHT
    )

    return this
        .then(
            if (includeSemantics) {
                // mergeDescendants is false so the custom actions attach to this node only and do
                // not absorb child semantics.
                Modifier.semantics(mergeDescendants = false) {
                    customActions = buildList {
                        // Only directions with a real action become accessibility actions,
                        // matching what a swipe can trigger.
                        if (leftAction != CommunicatorSwipeAction.NONE) {
                            add(
                                CustomAccessibilityAction(
                                    label = accessibilityLabel(leftAction)
                                ) {
                                    performSwipeOperation(
                                        isInSet = isInSet,
                                        onAddToSet = onAddToSet,
                                        onToggleAvailability = onToggleAvailability,
                                        onRemoveFromSet = onRemoveFromSet,
                                        onToggleGlobalAvailability = onToggleGlobalAvailability,
                                        onSoftDelete = onSoftDelete,
                                        action = leftAction
                                    )
                                    // Returning true reports the action as handled to the
                                    // accessibility service.
                                    true
                                }
                            )
                        }
                        if (rightAction != CommunicatorSwipeAction.NONE) {
                            add(
                                CustomAccessibilityAction(
                                    label = accessibilityLabel(rightAction)
                                ) {
                                    performSwipeOperation(
                                        isInSet = isInSet,
                                        onAddToSet = onAddToSet,
                                        onToggleAvailability = onToggleAvailability,
                                        onRemoveFromSet = onRemoveFromSet,
                                        onToggleGlobalAvailability = onToggleGlobalAvailability,
                                        onSoftDelete = onSoftDelete,
                                        action = rightAction
                                    )
                                    true
                                }
                            )
                        }
                    }
                }
            } else {Modifier}
        )
        .then(
            if (!enableGesture) {
                Modifier
            } else {
                // Keying on itemKey and both resolved actions restarts the gesture handler when
                // any of them changes, so the onDragEnd lambda never acts on stale actions; the
                // other captured flags and callbacks are not keys and keep their values from the
                // last restart.
                Modifier.pointerInput(itemKey, leftAction, rightAction) {
                var dragX = 0f
                detectDragGesturesAfterLongPress(
                    onDragStart = { dragX = 0f },
                    onDragEnd = {
                        // A swipe counts once the horizontal drag passes 35% of the item width.
                        val threshold = size.width * 0.35f
                        when {
                            // A drag past the threshold in either direction fires that side's
                            // action once, on release; a shorter drag does nothing. The NONE
                            // action resolves to no operation.
                            dragX <= -threshold -> performSwipeOperation(
                                isInSet = isInSet,
                                onAddToSet = onAddToSet,
                                onToggleAvailability = onToggleAvailability,
                                onRemoveFromSet = onRemoveFromSet,
                                onToggleGlobalAvailability = onToggleGlobalAvailability,
                                onSoftDelete = onSoftDelete,
                                action = leftAction
                            )
                            dragX >= threshold -> performSwipeOperation(
                                isInSet = isInSet,
                                onAddToSet = onAddToSet,
                                onToggleAvailability = onToggleAvailability,
                                onRemoveFromSet = onRemoveFromSet,
                                onToggleGlobalAvailability = onToggleGlobalAvailability,
                                onSoftDelete = onSoftDelete,
                                action = rightAction
                            )
                        }
                        dragX = 0f
                    },
                    onDragCancel = { dragX = 0f },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragX += dragAmount.x
                    }
                )
            }
            }
        )
}

/**
 * Dispatches to the card or category rules; both take the same flags and the tile's own
 * unavailability.
 */
private fun resolveSwipeAction(
    item: CategoryGridItemModel,
    hasSelectedSet: Boolean,
    showDisabledCards: Boolean,
    isInSet: Boolean,
    direction: CommunicatorSwipeDirection
): CommunicatorSwipeAction = when (item) {
    is CategoryGridItemModel.CardTile -> resolveCardSwipeAction(
        direction,
        hasSelectedSet,
        showDisabledCards,
        isInSet,
        item.isUnavailable
    )
    is CategoryGridItemModel.CategoryTile -> resolveCategorySwipeAction(
        direction,
        hasSelectedSet,
        showDisabledCards,
        isInSet,
        item.isUnavailable
    )
}

/**
 * The action maps to an operation together with isInSet, so the same swipe action can call
 * different callbacks depending on set membership.
 */
private fun performSwipeOperation(
    isInSet: Boolean,
    onAddToSet: () -> Unit,
    onToggleAvailability: () -> Unit,
    onRemoveFromSet: () -> Unit,
    onToggleGlobalAvailability: () -> Unit,
    onSoftDelete: () -> Unit,
    action: CommunicatorSwipeAction
) {
    when (resolveSwipeOperation(action, isInSet)) {
        CommunicatorSwipeOperation.ADD_TO_SET -> onAddToSet()
        CommunicatorSwipeOperation.TOGGLE_SET_AVAILABILITY -> onToggleAvailability()
        CommunicatorSwipeOperation.REMOVE_FROM_SET -> onRemoveFromSet()
        CommunicatorSwipeOperation.TOGGLE_GLOBAL_AVAILABILITY -> onToggleGlobalAvailability()
        CommunicatorSwipeOperation.SOFT_DELETE -> onSoftDelete()
        CommunicatorSwipeOperation.NONE -> Unit
    }
}
