package com.example.govori.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.geometry.Offset
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.utils.SortOverride
import com.example.govori.utils.getNormalizedOrder
import com.example.govori.utils.reorderKeysForDrop
import kotlin.math.abs

private fun resolveAdminDropPreview(
    gridState: LazyGridState,
    draggedItemKey: String,
    draggedItem: CategoryGridItemModel,
    dragStartItemOffset: Offset,
    dragPointerOffset: Offset,
    dragOffset: Offset,
    mixedItems: List<CategoryGridItemModel>,
    categories: List<CategoryEntity>
): AdminDropPreview? {
    // The pointer position is the dragged item's start offset plus the pointer's offset inside it
    // plus the drag distance, all in the grid's layout coordinates.
    val pointerX = dragStartItemOffset.x + dragPointerOffset.x + dragOffset.x
    val pointerY = dragStartItemOffset.y + dragPointerOffset.y + dragOffset.y
    val hitItem = gridState.layoutInfo.visibleItemsInfo
        .firstOrNull { info ->
            val key = info.key
            // The dragged tile and its own sort placeholders move with the pointer, so they must
            // never be hit targets.
            key != draggedItemKey &&
                key != "sort_placeholder_before_$draggedItemKey" &&
                key != "sort_placeholder_after_$draggedItemKey" &&
                pointerX >= info.offset.x &&
                pointerX <= info.offset.x + info.size.width &&
                pointerY >= info.offset.y &&
                pointerY <= info.offset.y + info.size.height
        }
    // The back tile is checked before the key cast because it is a drop target of its own, not a
    // sibling to sort against.
    if (hitItem?.key == "back_tile") {
        return AdminDropPreview.BackTile
    }
    if (hitItem != null) {
        val rawKey = hitItem.key
        val targetKey = rawKey as? String ?: return null
        val targetTile = mixedItems.firstOrNull { getMixedItemKey(it) == targetKey }
        val targetCategory = targetTile as? CategoryGridItemModel.CategoryTile
        if (targetCategory != null) {
            val targetId = targetCategory.category.id
            val draggedCategoryId = (draggedItem as? CategoryGridItemModel.CategoryTile)?.category?.id
            // Категорию нельзя положить в саму себя или в её потомка
            val isCategoryDrop = draggedCategoryId == null ||
                (targetId != draggedCategoryId && !isDescendantCategory(categories, draggedCategoryId, targetId))
            // A zero-width tile counts as hit in its centre, so the division never divides by
            // zero.
            val fraction = if (hitItem.size.width > 0) {
                (pointerX - hitItem.offset.x) / hitItem.size.width.toFloat()
            } else {
                0.5f
            }
            // The middle 40% of a category tile means "drop inside"; the outer 30% on each side
            // means "reorder before or after".
            val isInCategoryZone = fraction in 0.3f..0.7f
            // A drop that would put a category inside itself or a descendant falls back to a
            // reorder, so the preview never offers an illegal nesting.
            return if (isInCategoryZone && isCategoryDrop) {
                AdminDropPreview.CategoryTile(targetId)
            } else {
                AdminDropPreview.Sort(
                    targetKey = targetKey,
                    placeAfterTarget = fraction > 0.5f
                )
            }
        }
        // A card tile is never a nesting target, so only its left or right half matters.
        val placeAfter = pointerX > hitItem.offset.x + hitItem.size.width / 2f
        return AdminDropPreview.Sort(targetKey, placeAfter)
    }
    // Ищем ближайший видимый тайл по расстоянию от его центра до курсора.
    val other = gridState.layoutInfo.visibleItemsInfo
        .filter {
            it.key != draggedItemKey &&
                it.key != "back_tile" &&
                it.key != "sort_placeholder_before_$draggedItemKey" &&
                it.key != "sort_placeholder_after_$draggedItemKey"
        }
    // Manhattan distance from the tile centre is used. It is only used for ordering, so no square
    // root is needed.
    val nearest = other.minByOrNull { item ->
        val itemCenterX = item.offset.x + item.size.width / 2f
        val itemCenterY = item.offset.y + item.size.height / 2f
        abs(itemCenterX - pointerX) + abs(itemCenterY - pointerY)
    } ?: return null
    val key = nearest.key as? String ?: return null
    val placeAfter = pointerX > nearest.offset.x + nearest.size.width / 2f
    return AdminDropPreview.Sort(key, placeAfter)
}

private fun handleAdminDrop(
    sourceKey: String,
    dropPreview: AdminDropPreview,
    currentParentCategoryId: Int?,
    parentCategoryIdForBackDrop: Int?,
    mixedItems: List<CategoryGridItemModel>,
    categories: List<CategoryEntity>,
    cards: List<Card>,
    categorySortOverrides: Map<Int, SortOverride?>,
    cardSortOverrides: Map<Int, SortOverride?>,
    onMoveCardInTree: (Int, Int?, Int) -> Unit,
    onMoveCategoryInTree: (Int, Int?, Int) -> Unit,
    onReorderItemsInTree: (List<AdminTreeSortOrderUpdate>) -> Unit
) {
    // A source key that is no longer in the list means the drag is stale, so the drop is ignored.
    val draggedItem = mixedItems.find { getMixedItemKey(it) == sourceKey } ?: return
    when (dropPreview) {
        AdminDropPreview.BackTile -> {
            val targetCat = parentCategoryIdForBackDrop
            // The item goes to the end of the parent category, after what is already there.
            // sourceKey is passed so the item itself is not counted.
            val sortAt = getNextSortOrderInCategory(
                targetCat, categories, cards,
                categorySortOverrides, cardSortOverrides,
                sourceKey
            )
            when (draggedItem) {
                is CategoryGridItemModel.CategoryTile -> {
                    onMoveCategoryInTree(draggedItem.category.id, targetCat, sortAt)
                }
                is CategoryGridItemModel.CardTile -> {
                    onMoveCardInTree(draggedItem.card.id, targetCat, sortAt)
                }
            }
        }
        is AdminDropPreview.CategoryTile -> {
            val draggedCategoryId = when (draggedItem) {
                is CategoryGridItemModel.CategoryTile -> draggedItem.category.id
                is CategoryGridItemModel.CardTile -> null
            }
            // This check runs again here even though the preview already guards it, because a
            // CategoryTile preview may come in for an illegal target.
            val preventMoveIntoSelfOrDescendant = draggedCategoryId != null &&
                (dropPreview.categoryId == draggedCategoryId ||
                    isDescendantCategory(categories, draggedCategoryId, dropPreview.categoryId))
            if (preventMoveIntoSelfOrDescendant) return
            val newParentId = dropPreview.categoryId
            val sortOrder = getNextSortOrderInCategory(
                newParentId, categories, cards,
                categorySortOverrides, cardSortOverrides,
                sourceKey
            )
            when (draggedItem) {
                is CategoryGridItemModel.CategoryTile -> {
                    onMoveCategoryInTree(draggedItem.category.id, newParentId, sortOrder)
                }
                is CategoryGridItemModel.CardTile -> {
                    onMoveCardInTree(draggedItem.card.id, newParentId, sortOrder)
                }
            }
        }
        is AdminDropPreview.Sort -> {
            // Dropping onto itself is a no-op.
            if (sourceKey != dropPreview.targetKey) {
                val updates = buildTreeSortOrderUpdates(
                    mixedItems = mixedItems,
                    sourceKey = sourceKey,
                    targetKey = dropPreview.targetKey,
                    placeAfterTarget = dropPreview.placeAfterTarget
                )
                if (updates.isNotEmpty()) onReorderItemsInTree(updates)
            }
        }
    }
}

/** Ключ элемента смешанного списка: category_<id> для категории или card_<id> для карточки. */
private fun getMixedItemKey(
    item: CategoryGridItemModel
): String =
    when (item) {
        is CategoryGridItemModel.CategoryTile -> "category_${item.category.id}"
        is CategoryGridItemModel.CardTile -> "card_${item.card.id}"
    }

/** Текущий sort_order элемента: из override или из сущности. */
private fun getMixedItemOrder(
    item: CategoryGridItemModel,
    categorySortOverrides: Map<Int, SortOverride?>,
    cardSortOverrides: Map<Int, SortOverride?>
): Int =
    when (item) {
        is CategoryGridItemModel.CategoryTile -> categorySortOverrides[item.category.id]?.sortOrder ?: item.category.sortOrder
        is CategoryGridItemModel.CardTile -> cardSortOverrides[item.card.id]?.sortOrder ?: item.card.sortOrder
    }

/** Обновления sort_order для всех элементов списка после переноса sourceKey рядом с targetKey; пусто, если порядок не изменился. */
private fun buildTreeSortOrderUpdates(
    mixedItems: List<CategoryGridItemModel>,
    sourceKey: String,
    targetKey: String,
    placeAfterTarget: Boolean
): List<AdminTreeSortOrderUpdate> {
    val currentKeys = mixedItems.map { getMixedItemKey(it) }
    val reorderedKeys = reorderKeysForDrop(currentKeys, sourceKey, targetKey, placeAfterTarget)
    // When the order is unchanged, nothing is written, so the callback is not fired.
    if (reorderedKeys == currentKeys) return emptyList()
    val itemsByKey = mixedItems.associateBy { getMixedItemKey(it) }
    // Every item gets a fresh order from its new position, not only the moved one, so old gaps or
    // duplicates are removed. Keys that have no item are skipped.
    return reorderedKeys.mapIndexedNotNull { index, key ->
        when (val item = itemsByKey[key]) {
            null -> null
            is CategoryGridItemModel.CategoryTile -> AdminTreeSortOrderUpdate(
                "category",
                item.category.id,
                getNormalizedOrder(index),
                0
            )
            is CategoryGridItemModel.CardTile -> AdminTreeSortOrderUpdate(
                "card",
                item.card.id,
                getNormalizedOrder(index),
                0
            )
        }
    }
}

/**
 * Новый sort_order при перетаскивании mixed-элемента в список (карточка или категория) рядом с targetKey.
 */
private fun getSortOrderForReorder(
    mixedItems: List<CategoryGridItemModel>,
    sourceKey: String,
    targetKey: String,
    placeAfterTarget: Boolean,
    categorySortOverrides: Map<Int, SortOverride?>,
    cardSortOverrides: Map<Int, SortOverride?>
): Int {
    // The dragged item is removed first so its own order never counts as a neighbour, and the
    // indices refer to the list after removal.
    val withoutDragged = mixedItems.filter { getMixedItemKey(it) != sourceKey }
    // An unknown target returns 0 rather than failing.
    val targetIndex = withoutDragged.indexOfFirst { getMixedItemKey(it) == targetKey }.takeIf { it >= 0 } ?: return 0
    val insertIndex = if (placeAfterTarget) targetIndex + 1 else targetIndex
    val beforeItem = withoutDragged.getOrNull(insertIndex - 1)
    val afterItem = withoutDragged.getOrNull(insertIndex)
    val beforeOrder = beforeItem?.let { getMixedItemOrder(it, categorySortOverrides, cardSortOverrides) }
    val afterOrder = afterItem?.let { getMixedItemOrder(it, categorySortOverrides, cardSortOverrides) }
    return when {
        beforeOrder != null && afterOrder != null -> {
            // Midpoint needs a gap of at least 2: before 1000, after 3000 gives 2000. With before
            // 1000 and after 1001 there is no free integer, so the result lands on a neighbour's
            // value (1001 or 1000) and ties with it.
            if (afterOrder - beforeOrder > 1) beforeOrder + (afterOrder - beforeOrder) / 2
            else if (placeAfterTarget) beforeOrder + 1 else afterOrder - 1
        }
        // No item after the insert point, so the new order goes 1000 past the last one, e.g. 5000
        // becomes 6000.
        beforeOrder != null -> beforeOrder + 1000
        // No item before the insert point, so the new order goes 1000 under the first one, which
        // may turn negative.
        afterOrder != null -> afterOrder - 1000
        else -> 0
    }
}
