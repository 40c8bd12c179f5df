package com.example.govori.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.utils.SortOverride
import com.example.govori.utils.buildCategoryAdaptiveFrequencyMap
import com.example.govori.utils.orderUnavailableLast
import com.example.govori.utils.reorderKeysForDrop

/**
 * These small accessors read and write state values in one place for the grid builder.
 */
private fun readFloatState(state: MutableState<Float>): Float = state.value

private fun writeFloatState(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun readStringState(state: MutableState<String?>): String? = state.value

private fun readOffsetState(state: MutableState<Offset>): Offset = state.value

private fun writeOffsetState(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

private fun readAdminDropPreview(state: MutableState<AdminDropPreview?>): AdminDropPreview? = state.value

private fun readGridItems(state: MutableState<List<CategoryGridItemModel>>): List<CategoryGridItemModel> = state.value

private fun buildCategoryGridContent(
    scope: LazyGridScope,
    backTileId: Int?,
    onBackTileClick: (() -> Unit)?,
    items: List<CategoryGridItemModel>,
    columnCount: Int,
    extraSectionTitle: String?,
    extraItems: List<CategoryGridItemModel>,
    spanLastItem: Boolean,
    draggedKeyState: MutableState<String?>,
    adminDropPreviewState: MutableState<AdminDropPreview?>,
    gridItemsState: MutableState<List<CategoryGridItemModel>>,
    backTileContent: @Composable LazyGridItemScope.() -> Unit,
    gridItemContent: @Composable LazyGridItemScope.(key: String, item: CategoryGridItemModel) -> Unit,
    extraSectionHeader: @Composable LazyGridItemScope.(title: String) -> Unit,
    extraItemContent: @Composable LazyGridItemScope.(key: String, item: CategoryGridItemModel) -> Unit,
) {
    if (backTileId != null && onBackTileClick != null) {
        scope.item(key = "back_tile") {
            backTileContent()
        }
    }
    // Must use the same condition as the back tile above so slot arithmetic matches what was
    // actually emitted.
    val backTileSlots = if (backTileId != null && onBackTileClick != null) 1 else 0
    val totalGridItems = backTileSlots + items.size
    // Counted with the back tile included, since it occupies the first grid slot; for example a
    // back tile plus 6 items in 3 columns leaves 7 % 3 = 1 item in the last row.
    val lastRowItemCount = totalGridItems % columnCount

    // While a sort drop is previewed, show the grid items in the order they would have after the drop.
    val sortPreview = readAdminDropPreview(adminDropPreviewState) as? AdminDropPreview.Sort
    val draggedKey = readStringState(draggedKeyState)
    // The preview reorders gridItemsState rather than items, and keys the drag does not find in
    // itemsByKey are dropped by mapNotNull.
    val displayedItems = if (sortPreview != null && draggedKey != null && readGridItems(gridItemsState).isNotEmpty()) {
        val itemsByKey = readGridItems(gridItemsState).associateBy { getMixedItemKey(it) }
        val keys = readGridItems(gridItemsState).map { getMixedItemKey(it) }
        reorderKeysForDrop(keys, draggedKey, sortPreview.targetKey, sortPreview.placeAfterTarget)
            .mapNotNull { itemsByKey[it] }
    } else {
        items
    }

    displayedItems.forEachIndexed { index, item ->
        val key = getMixedItemKey(item)
        // A lone item in the last row stretches over the whole row.
        val spanFullRow = spanLastItem && extraItems.isEmpty() && lastRowItemCount == 1 &&
            backTileSlots + index == totalGridItems - 1
        scope.item(key = key, span = { GridItemSpan(if (spanFullRow) maxLineSpan else 1) }) {
            gridItemContent(key, item)
        }
    }

    if (extraSectionTitle != null && extraItems.isNotEmpty()) {
        scope.item(key = "extra_section_title", span = { GridItemSpan(maxLineSpan) }) {
            extraSectionHeader(extraSectionTitle)
        }
        extraItems.forEach { item ->
            val key = "extra_" + getMixedItemKey(item)
            scope.item(key = key) {
                extraItemContent(key, item)
            }
        }
    }
}

fun buildCategoryTreeStats(
    categories: List<CategoryEntity>,
    cards: List<Card>,
    unavailableCardIds: Set<Int>,
): Map<Int, CategoryTreeStats> {
    val parentIdsByCategoryId = categories.associate { it.id to it.parentId }
    val statsByCategoryId = mutableMapOf<Int, CategoryTreeStats>()

    // Each card counts toward its own category and every ancestor, so a parent's totals cover its
    // whole subtree; cards with no category are skipped.
    cards.forEach { card ->
        val categoryId = card.categoryId ?: return@forEach
        val isUnavailable = card.id in unavailableCardIds
        val visited = mutableSetOf<Int>()
        var currentCategoryId: Int? = categoryId
        // The visited set stops the walk when parent links form a cycle, so a looping category
        // chain counts each category once per card instead of spinning forever.
        while (currentCategoryId != null && visited.add(currentCategoryId)) {
            val stats = statsByCategoryId.getOrPut(currentCategoryId) { CategoryTreeStats() }
            stats.total += 1
            if (isUnavailable) stats.unavailable += 1 else stats.active += 1
            currentCategoryId = parentIdsByCategoryId[currentCategoryId]
        }
    }
    return statsByCategoryId
}

fun buildCategoryGridIndex(
    categories: List<CategoryEntity>,
    cards: List<Card>,
    cardSortOverrides: Map<Int, SortOverride>,
): CategoryGridIndex {
    return CategoryGridIndex(
        categories.groupBy { it.parentId },
        cards.groupBy { it.categoryId },
        buildCategoryAdaptiveFrequencyMap(categories, cards, cardSortOverrides),
    )
}

fun buildMixedItems(
    categories: List<CategoryEntity>,
    cards: List<Card>,
    currentParentCategoryId: Int?,
    categoryStats: Map<Int, CategoryTreeStats>,
    unavailableCardIds: Set<Int>,
    showDisabledCards: Boolean,
    includeEmptyCategories: Boolean,
    allowedCategoryIds: Set<Int>?,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>,
): List<CategoryGridItemModel> {
    // Copied to a set so membership tests stay constant time whatever collection the caller
    // passed.
    val allowedIds = allowedCategoryIds?.toSet()
    val index = buildCategoryGridIndex(categories, cards, cardSortOverrides)
    val childCategories = index.children(currentParentCategoryId)
        .filter { allowedIds == null || it.id in allowedIds }

    val categoryItems = childCategories.mapNotNull { category ->
        val stats = categoryStats[category.id] ?: CategoryTreeStats()
        // With disabled cards shown, any card makes the category non-empty; otherwise only active
        // cards count.
        val containsVisibleCards = if (showDisabledCards) stats.total > 0 else stats.active > 0

        if (!containsVisibleCards && !includeEmptyCategories) {
            return@mapNotNull null
        }

        CategoryGridItemModel.CategoryTile(
            category,
            getCategoryPreviewCards(
                category.id,
                index,
                categoryStats,
                unavailableCardIds,
                allowedIds,
                categorySortOverrides,
                cardSortOverrides,
                showDisabledCards,
                4,
            ),
            stats.total > 0 && stats.active == 0 && stats.unavailable > 0,
        )
    }

    val currentCards = index.cardsOf(currentParentCategoryId)
    val sortedCards = sortCardsByAvailability(
        cards = currentCards,
        unavailableCardIds = unavailableCardIds,
        showDisabledCards = showDisabledCards,
        cardSortOverrides = cardSortOverrides,
    )

    val cardItems = sortedCards.map { card ->
        CategoryGridItemModel.CardTile(card, card.id in unavailableCardIds)
    }

    val categoryFrequencyMap = index.categoryFrequencies
    val mixed = (categoryItems + cardItems).sortedWith { a, b ->
        compareGridItems(
            a,
            b,
            currentParentCategoryId != null,
            categoryFrequencyMap,
            categorySortOverrides,
            cardSortOverrides,
        )
    }

    val available = mixed.filterNot { it.isUnavailable }
    val unavailable = mixed.filter { it.isUnavailable }

    // Unavailable items are kept only when disabled cards are shown, and then always after the
    // available ones, keeping the comparator order inside each group.
    val ordered = if (showDisabledCards) available + unavailable else available

    // A final pass moves globally unavailable items to the end on top of the per-item split.
    return ordered.orderUnavailableLast { isGloballyUnavailable(it) }
}
