package com.example.govori.ui.screens

import com.example.govori.domain.model.Card
import com.example.govori.utils.MixedSortValues
import com.example.govori.utils.SortOverride
import com.example.govori.utils.compareCards
import com.example.govori.utils.compareMixedValues
import com.example.govori.utils.mixedSortValuesOf

/**
 * Only card tiles can be globally unavailable. A category tile always returns false.
 */
private fun CategoryGridItemModel.isGloballyUnavailable(): Boolean {
    return this is CategoryGridItemModel.CardTile && card.unavailableNow
}

private fun buildPreviewLevelItems(
    index: CategoryGridIndex,
    currentParentCategoryId: Int?,
    categoryStats: Map<Int, CategoryTreeStats>,
    unavailableCardIds: Set<Int>,
    showDisabledCards: Boolean,
    includeEmptyCategories: Boolean,
    allowedCategoryIds: Set<Int>?,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>
): List<CategoryPreviewEntry> {
    // toSet() turns the filter into a separate set. A null filter means every child category is
    // allowed.
    val allowedIds = allowedCategoryIds?.toSet()
    val categoryEntries = index.children(currentParentCategoryId)
        .filter { category ->
            allowedIds == null || category.id in allowedIds
        }
        .mapNotNull { category ->
            val stats = categoryStats[category.id] ?: CategoryTreeStats()
            // With disabled cards shown, a category counts as non-empty when it has any cards at
            // all; otherwise it needs at least one active card. A category with no entry in
            // categoryStats falls back to default CategoryTreeStats.
            val hasVisibleContent = if (showDisabledCards) {
                stats.total > 0
            } else {
                stats.active > 0
            }
            if (!hasVisibleContent && !includeEmptyCategories) return@mapNotNull null

            CategoryPreviewEntry.CategoryEntry(
                category = category,
                isUnavailable = stats.total > 0 && stats.active == 0 && stats.unavailable > 0
            )
        }

    val cardEntries = sortCardsByAvailability(
        cards = index.cardsOf(currentParentCategoryId),
        unavailableCardIds = unavailableCardIds,
        showDisabledCards = showDisabledCards,
        cardSortOverrides = cardSortOverrides
    ).map { card ->
        CategoryPreviewEntry.CardEntry(
            card = card,
            isUnavailable = unavailableCardIds.contains(card.id)
        )
    }

    val frequencies = index.categoryFrequencies
    // adaptive is true only below the root, that is when currentParentCategoryId is non-null.
    // Categories and cards share a single mixed ordering here before they are split by
    // availability.
    val ordered = (categoryEntries + cardEntries).sortedWith { left, right ->
        comparePreviewItems(
            left = left,
            right = right,
            adaptive = currentParentCategoryId != null,
            categoryFrequencies = frequencies,
            categorySortOverrides = categorySortOverrides,
            cardSortOverrides = cardSortOverrides
        )
    }
    // Sorting once and then filtering into two lists keeps the sort order within each group.
    // Unavailable items go after all available ones, and they are dropped entirely when
    // showDisabledCards is false.
    val availableItems = ordered.filterNot { it.isUnavailable }
    val unavailableItems = ordered.filter { it.isUnavailable }
    return if (showDisabledCards) availableItems + unavailableItems else availableItems
}

private fun getOrderedItemsForCategoryPreview(
    parentCategoryId: Int,
    index: CategoryGridIndex,
    categoryStats: Map<Int, CategoryTreeStats>,
    unavailableCardIds: Set<Int>,
    allowedCategoryIds: Set<Int>?,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>,
    showDisabledCards: Boolean
): List<CategoryPreviewEntry> {
    return buildPreviewLevelItems(
        index = index,
        currentParentCategoryId = parentCategoryId,
        categoryStats = categoryStats,
        unavailableCardIds = unavailableCardIds,
        showDisabledCards = showDisabledCards,
        includeEmptyCategories = false,
        allowedCategoryIds = allowedCategoryIds,
        categorySortOverrides = categorySortOverrides,
        cardSortOverrides = cardSortOverrides
    )
}

private fun getOrderedCardsForCategoryPreview(
    categoryId: Int,
    index: CategoryGridIndex,
    categoryStats: Map<Int, CategoryTreeStats>,
    unavailableCardIds: Set<Int>,
    allowedCategoryIds: Set<Int>?,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>,
    showDisabledCards: Boolean,
    visited: MutableSet<Int> = mutableSetOf()
): List<CategoryPreviewCard> {
    // Guards against cycles in the category tree
    if (!visited.add(categoryId)) return emptyList()

    val items = getOrderedItemsForCategoryPreview(
        parentCategoryId = categoryId,
        index = index,
        categoryStats = categoryStats,
        unavailableCardIds = unavailableCardIds,
        allowedCategoryIds = allowedCategoryIds,
        categorySortOverrides = categorySortOverrides,
        cardSortOverrides = cardSortOverrides,
        showDisabledCards = showDisabledCards
    )
    return items.flatMap { item ->
        when (item) {
            is CategoryPreviewEntry.CardEntry -> {
                listOf(CategoryPreviewCard(item.card, item.isUnavailable))
            }
            is CategoryPreviewEntry.CategoryEntry -> {
                // A nested category is flattened depth-first into its cards, keeping the order of
                // that level. Categories with no visible cards were already removed by
                // buildPreviewLevelItems, because includeEmptyCategories is false.
                getOrderedCardsForCategoryPreview(
                    categoryId = item.category.id,
                    index = index,
                    categoryStats = categoryStats,
                    unavailableCardIds = unavailableCardIds,
                    allowedCategoryIds = allowedCategoryIds,
                    categorySortOverrides = categorySortOverrides,
                    cardSortOverrides = cardSortOverrides,
                    showDisabledCards = showDisabledCards,
                    visited = visited
                )
            }
        }
    }
}

private fun getCategoryPreviewCards(
    categoryId: Int,
    index: CategoryGridIndex,
    categoryStats: Map<Int, CategoryTreeStats>,
    unavailableCardIds: Set<Int>,
    allowedCategoryIds: Set<Int>?,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>,
    fillWithUnavailable: Boolean,
    maxPreview: Int
): List<CategoryPreviewCard> {
    val preview = mutableListOf<CategoryPreviewCard>()
    val remainingGroups = mutableListOf<MutableList<CategoryPreviewCard>>()
    val availableItems = getOrderedItemsForCategoryPreview(
        parentCategoryId = categoryId,
        index = index,
        categoryStats = categoryStats,
        unavailableCardIds = unavailableCardIds,
        allowedCategoryIds = allowedCategoryIds,
        categorySortOverrides = categorySortOverrides,
        cardSortOverrides = cardSortOverrides,
        showDisabledCards = false
    )

    fun CategoryPreviewEntry.addFromItem() {
        if (preview.size >= maxPreview) return
        when (this) {
            is CategoryPreviewEntry.CardEntry -> {
                preview += CategoryPreviewCard(card, isUnavailable)
            }
            is CategoryPreviewEntry.CategoryEntry -> {
                val nestedCards = getOrderedCardsForCategoryPreview(
                    categoryId = category.id,
                    index = index,
                    categoryStats = categoryStats,
                    unavailableCardIds = unavailableCardIds,
                    allowedCategoryIds = allowedCategoryIds,
                    categorySortOverrides = categorySortOverrides,
                    cardSortOverrides = cardSortOverrides,
                    showDisabledCards = false
                ).toMutableList()
                if (nestedCards.isNotEmpty()) {
                    // Only the first card of each nested category goes in now, so several
                    // subcategories show up in the preview before any one of them fills it; the
                    // rest wait in remainingGroups for the round-robin pass.
                    preview += nestedCards.removeAt(0)
                    remainingGroups += nestedCards
                }
            }
        }
    }

    // The first maxPreview items are visited first. The drop(maxPreview) pass after it reaches
    // later items only if some categories gave no cards, so the preview still fills to maxPreview
    // when there are enough items.
    availableItems.take(maxPreview).forEach { item ->
        item.addFromItem()
    }

    if (preview.size < maxPreview) {
        availableItems.drop(maxPreview).forEach { item ->
            if (preview.size < maxPreview) item.addFromItem()
        }
    }

    // Take the remaining nested cards one per group in turn until the preview is full
    var addedToAnyGroup = true
    // Round-robin over the nested groups: each pass takes at most one card from every group, in
    // group order. For example, groups of sizes 3, 1 and 2 with four slots left yield the second
    // card of group 1, the only card of group 2, the second card of group 3, then the third card
    // of group 1. The loop stops once a full pass adds nothing, so it ends even when all groups
    // run dry before the preview is full.
    while (preview.size < maxPreview && addedToAnyGroup) {
        addedToAnyGroup = false
        remainingGroups.forEach { group ->
            if (preview.size < maxPreview && group.isNotEmpty()) {
                preview += group.removeAt(0)
                addedToAnyGroup = true
            }
        }
    }

    // Unavailable cards only fill slots left after every available card has been placed.
    // visibleCardIds keeps a card already shown from being added twice, and only entries marked
    // unavailable are taken here.
    if (fillWithUnavailable && preview.size < maxPreview) {
        val visibleCardIds = preview.mapTo(mutableSetOf()) { it.card.id }
        val allItems = getOrderedItemsForCategoryPreview(
            parentCategoryId = categoryId,
            index = index,
            categoryStats = categoryStats,
            unavailableCardIds = unavailableCardIds,
            allowedCategoryIds = allowedCategoryIds,
            categorySortOverrides = categorySortOverrides,
            cardSortOverrides = cardSortOverrides,
            showDisabledCards = true
        )

        fun CategoryPreviewEntry.addUnavailableFromItem() {
            if (preview.size >= maxPreview) return
            when (this) {
                is CategoryPreviewEntry.CardEntry -> {
                    if (isUnavailable && !visibleCardIds.contains(card.id)) {
                        preview += CategoryPreviewCard(card, isUnavailable = true)
                    }
                }
                is CategoryPreviewEntry.CategoryEntry -> {
                    val nested = getOrderedCardsForCategoryPreview(
                        categoryId = category.id,
                        index = index,
                        categoryStats = categoryStats,
                        unavailableCardIds = unavailableCardIds,
                        allowedCategoryIds = allowedCategoryIds,
                        categorySortOverrides = categorySortOverrides,
                        cardSortOverrides = cardSortOverrides,
                        showDisabledCards = true
                    )
                    nested.forEach { item ->
                        if (
                            preview.size < maxPreview &&
                            item.isUnavailable &&
                            !visibleCardIds.contains(item.card.id)
                        ) {
                            preview += item
                        }
                    }
                }
            }
        }

        allItems.forEach { item -> item.addUnavailableFromItem() }
    }

    // The add helpers check the size before each insert, so this take is a final bound that leaves
    // the list unchanged when it is already at or under maxPreview.
    return preview.take(maxPreview)
}

private fun sortCardsByAvailability(
    cards: List<Card>,
    unavailableCardIds: Set<Int>,
    showDisabledCards: Boolean,
    cardSortOverrides: Map<Int, SortOverride>
): List<Card> {
    val ordered = cards.sortedWith { card1, card2 ->
        compareCards(card1, card2, cardSortOverrides)
    }
    // Availability comes only from unavailableCardIds. Card.unavailableNow is not read here.
    val available = ordered.filterNot { unavailableCardIds.contains(it.id) }
    val unavailable = ordered.filter { unavailableCardIds.contains(it.id) }
    return if (showDisabledCards) available + unavailable else available
}

private fun compareGridItems(
    left: CategoryGridItemModel,
    right: CategoryGridItemModel,
    adaptive: Boolean,
    categoryFrequencies: Map<Int, Int>,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>
): Int {
    return compareMixedValues(
        left.toMixedSortValues(
            categoryFrequencies = categoryFrequencies,
            categorySortOverrides = categorySortOverrides,
            cardSortOverrides = cardSortOverrides
        ),
        right.toMixedSortValues(
            categoryFrequencies = categoryFrequencies,
            categorySortOverrides = categorySortOverrides,
            cardSortOverrides = cardSortOverrides
        ),
        adaptive = adaptive
    )
}

/**
 * Categories are ranked using frequencies and category overrides, cards using only card overrides,
 * so both kinds can be compared in one ordering.
 */
private fun CategoryGridItemModel.toMixedSortValues(
    categoryFrequencies: Map<Int, Int>,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>
): MixedSortValues {
    return when (val model = this) {
        is CategoryGridItemModel.CategoryTile -> {
            model.category.mixedSortValuesOf(categoryFrequencies, categorySortOverrides)
        }
        is CategoryGridItemModel.CardTile -> model.card.mixedSortValuesOf(cardSortOverrides)
    }
}

private fun comparePreviewItems(
    left: CategoryPreviewEntry,
    right: CategoryPreviewEntry,
    adaptive: Boolean,
    categoryFrequencies: Map<Int, Int>,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>
): Int {
    return compareMixedValues(
        left.toMixedSortValues(
            categoryFrequencies = categoryFrequencies,
            categorySortOverrides = categorySortOverrides,
            cardSortOverrides = cardSortOverrides
        ),
        right.toMixedSortValues(
            categoryFrequencies = categoryFrequencies,
            categorySortOverrides = categorySortOverrides,
            cardSortOverrides = cardSortOverrides
        ),
        adaptive = adaptive
    )
}

private fun CategoryPreviewEntry.toMixedSortValues(
    categoryFrequencies: Map<Int, Int>,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>
): MixedSortValues {
    return when (val entry = this) {
        is CategoryPreviewEntry.CategoryEntry -> {
            entry.category.mixedSortValuesOf(categoryFrequencies, categorySortOverrides)
        }
        is CategoryPreviewEntry.CardEntry -> entry.card.mixedSortValuesOf(cardSortOverrides)
    }
}
