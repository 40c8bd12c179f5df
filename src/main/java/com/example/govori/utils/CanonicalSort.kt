/*
 * Sorting helpers for categories and cards. Boost values collapse to three buckets, and those
 * buckets rank ahead of everything else. Manual comparison then uses sort order and id, while
 * adaptive comparison puts descending usage frequency before them. Wherever a SortOverride exists
 * for an id, each of its non-null fields replaces the entity's own field. Other helpers pick order
 * values for new items, reorder keys after a drag and drop, and roll card usage up the category
 * parent chain.
 */
package com.example.govori.utils

import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import kotlin.math.roundToInt

/**
 * Orders are spaced this far apart, so an item added at either end still gets an order of its own.
 */
const val ORDER_STEP = 1_000
const val BOOST_UP = 1
const val BOOST_DOWN = -1
const val BOOST_NONE = 0

/**
 * Only the sign matters, so 5 and 1 both become BOOST_UP, and null counts as no boost.
 */
fun normalizeBoost(value: Int?): Int {
    return when {
        value == null -> BOOST_NONE
        value > 0 -> BOOST_UP
        value < 0 -> BOOST_DOWN
        else -> BOOST_NONE
    }
}

// Boosted items sort first, unboosted in the middle, demoted last.
fun getBoostBucket(boost: Int?): Int {
    return when (normalizeBoost(boost)) {
        BOOST_UP -> 0
        BOOST_NONE -> 1
        else -> 2
    }
}

fun getInsertOrderValue(existingOrders: Iterable<Int>, position: InsertPosition = InsertPosition.END): Int {
    return getInsertOrderValueFromEntries(
        existingEntries = existingOrders.map { InsertOrderEntry(it) },
        position = position
    )
}

fun getInsertOrderValueFromEntries(
    existingEntries: Iterable<InsertOrderEntry>,
    position: InsertPosition = InsertPosition.END
): Int {
    val entries = existingEntries.toList()
    // An empty list yields 0 whatever the position.
    if (entries.isEmpty()) {
        return 0
    }
    return when (position) {
        // With orders [2000, 5000], START gives 1000 and END gives 6000.
        InsertPosition.START -> entries.minOf { it.order } - ORDER_STEP
        InsertPosition.END -> entries.maxOf { it.order } + ORDER_STEP
        InsertPosition.MIDDLE -> {
            // Unboosted entries define the middle. If every entry is boosted or demoted, all
            // entries are used instead.
            val effectiveMiddleEntries = entries
                .filter { normalizeBoost(it.boost) == BOOST_NONE }
                .ifEmpty { entries }

            val minOrder = effectiveMiddleEntries.minOf { it.order }
            val maxOrder = effectiveMiddleEntries.maxOf { it.order }
            // If several entries share one order, their average would equal it, so the result is
            // max plus ORDER_STEP: [3000, 3000] gives 4000. Otherwise the rounded mean is used:
            // [1000, 2000, 4000] gives 2333. A single entry returns its own order.
            if (effectiveMiddleEntries.size > 1 && minOrder == maxOrder) {
                maxOrder + ORDER_STEP
            } else {
                (effectiveMiddleEntries.sumOf { it.order }.toDouble() / effectiveMiddleEntries.size).roundToInt()
            }
        }
    }
}

/**
 * The original list comes back unchanged if the source is absent, equals the target, or the target
 * is absent.
 */
fun reorderKeysForDrop(
    keys: List<String>,
    sourceKey: String,
    targetKey: String,
    placeAfterTarget: Boolean
): List<String> {
    val sourceIndex = keys.indexOf(sourceKey)
    if (sourceIndex < 0 || sourceKey == targetKey) {
        return keys
    }

    val next = keys.toMutableList()
    val sourceItem = next.removeAt(sourceIndex)
    // The target index is looked up after the source is removed. For [a, b, c, d] with source a,
    // target c and placeAfterTarget true, this gives [b, c, a, d].
    val targetIndex = next.indexOf(targetKey)
    if (targetIndex < 0) {
        return keys
    }

    val rawInsertIndex = if (placeAfterTarget) targetIndex + 1 else targetIndex
    val insertIndex = rawInsertIndex.coerceIn(0, next.size)
    next.add(insertIndex, sourceItem)
    return next
}

fun compareManualValues(
    leftOrder: Int,
    leftBoost: Int?,
    leftId: Int,
    rightOrder: Int,
    rightBoost: Int?,
    rightId: Int
): Int {
    // The bucket difference can be -2 to 2, and a comparator only needs its sign.
    val boostComparison = getBoostBucket(leftBoost) - getBoostBucket(rightBoost)
    if (boostComparison != 0) {
        return boostComparison
    }

    val orderComparison = leftOrder.compareTo(rightOrder)
    if (orderComparison != 0) {
        return orderComparison
    }

    // The id is the last tie-break, so items with distinct ids never compare as equal and the sort
    // is deterministic.
    return leftId.compareTo(rightId)
}

fun compareAdaptiveValues(
    leftOrder: Int,
    leftBoost: Int?,
    leftFrequency: Int,
    leftId: Int,
    rightOrder: Int,
    rightBoost: Int?,
    rightFrequency: Int,
    rightId: Int
): Int {
    val boostComparison = getBoostBucket(leftBoost) - getBoostBucket(rightBoost)
    if (boostComparison != 0) {
        return boostComparison
    }

    // Higher frequency sorts first.
    val frequencyComparison = rightFrequency.coerceAtLeast(0).compareTo(leftFrequency.coerceAtLeast(0))
    // Negative counts were clamped to zero above, so -3 ties with 0 and falls through to the order
    // comparison.
    if (frequencyComparison != 0) {
        return frequencyComparison
    }

    val orderComparison = leftOrder.compareTo(rightOrder)
    if (orderComparison != 0) {
        return orderComparison
    }

    return leftId.compareTo(rightId)
}

/**
 * Categories use the manual rules without frequency. An override replaces sortOrder or boost only
 * where that field is non-null.
 */
fun compareCategories(
    left: CategoryEntity,
    right: CategoryEntity,
    overrides: Map<Int, SortOverride> = emptyMap()
): Int {
    val leftOverride = overrides[left.id]
    val rightOverride = overrides[right.id]
    return compareManualValues(
        leftOrder = leftOverride?.sortOrder ?: left.sortOrder,
        leftBoost = leftOverride?.boost ?: left.boost,
        leftId = left.id,
        rightOrder = rightOverride?.sortOrder ?: right.sortOrder,
        rightBoost = rightOverride?.boost ?: right.boost,
        rightId = right.id
    )
}

/**
 * Cards use adaptive rules, with usageCount from the override taking precedence in the same way as
 * sortOrder and boost.
 */
fun compareCards(
    left: Card,
    right: Card,
    overrides: Map<Int, SortOverride> = emptyMap()
): Int {
    val leftOverride = overrides[left.id]
    val rightOverride = overrides[right.id]
    return compareAdaptiveValues(
        leftOrder = leftOverride?.sortOrder ?: left.sortOrder,
        leftBoost = leftOverride?.boost ?: left.boost,
        leftFrequency = leftOverride?.usageCount ?: left.usageCount,
        leftId = left.id,
        rightOrder = rightOverride?.sortOrder ?: right.sortOrder,
        rightBoost = rightOverride?.boost ?: right.boost,
        rightFrequency = rightOverride?.usageCount ?: right.usageCount,
        rightId = right.id
    )
}

/**
 * This applies the same rules as compareCards to stored card rows.
 */
fun compareCardEntities(
    left: CardEntity,
    right: CardEntity,
    overrides: Map<Int, SortOverride> = emptyMap()
): Int {
    val leftOverride = overrides[left.id]
    val rightOverride = overrides[right.id]
    return compareAdaptiveValues(
        leftOrder = leftOverride?.sortOrder ?: left.sortOrder,
        leftBoost = leftOverride?.boost ?: left.boost,
        leftFrequency = leftOverride?.usageCount ?: left.usageCount,
        leftId = left.id,
        rightOrder = rightOverride?.sortOrder ?: right.sortOrder,
        rightBoost = rightOverride?.boost ?: right.boost,
        rightFrequency = rightOverride?.usageCount ?: right.usageCount,
        rightId = right.id
    )
}

/**
 * A category's frequency comes from the supplied map, not from overrides, and an id missing from
 * the map counts as 0.
 */
fun mixedSortValuesOf(
    category: CategoryEntity,
    categoryFrequencies: Map<Int, Int>,
    overrides: Map<Int, SortOverride> = emptyMap()
): MixedSortValues {
    val override = overrides[category.id]
    return MixedSortValues(
        order = override?.sortOrder ?: category.sortOrder,
        boost = override?.boost ?: category.boost,
        frequency = categoryFrequencies[category.id] ?: 0,
        id = category.id
    )
}

fun mixedSortValuesOf(
    card: Card,
    overrides: Map<Int, SortOverride> = emptyMap()
): MixedSortValues {
    val override = overrides[card.id]
    return MixedSortValues(
        order = override?.sortOrder ?: card.sortOrder,
        boost = override?.boost ?: card.boost,
        frequency = override?.usageCount ?: card.usageCount,
        id = card.id
    )
}

/**
 * Both kinds of item reduce to MixedSortValues, so categories and cards can be interleaved in one
 * sorted list.
 */
fun compareMixedValues(left: MixedSortValues, right: MixedSortValues, adaptive: Boolean): Int {
    return if (adaptive) {
        compareAdaptiveValues(
            leftOrder = left.order,
            leftBoost = left.boost,
            leftFrequency = left.frequency,
            leftId = left.id,
            rightOrder = right.order,
            rightBoost = right.boost,
            rightFrequency = right.frequency,
            rightId = right.id
        )
    } else {
        compareManualValues(
            leftOrder = left.order,
            leftBoost = left.boost,
            leftId = left.id,
            rightOrder = right.order,
            rightBoost = right.boost,
            rightId = right.id
        )
    }
}

/**
 * Each category gets the maximum, not the sum, of the clamped usage counts of the cards in it or
 * in any descendant.
 */
fun buildCategoryAdaptiveFrequencyMap(
    categories: List<CategoryEntity>,
    cards: List<Card>,
    cardOverrides: Map<Int, SortOverride> = emptyMap()
): Map<Int, Int> {
    val parentById = categories.associate { it.id to it.parentId }
    val frequencies = LinkedHashMap<Int, Int>()

    cards.forEach { card ->
        val usageCount = (cardOverrides[card.id]?.usageCount ?: card.usageCount).coerceAtLeast(0)
        var currentCategoryId: Int? = card.categoryId
        // Guards against cycles in the parent chain.
        val seen = mutableSetOf<Int>()

        // If a card with usage 5 sits in category 3 whose parent is 1, then both 3 and 1 are
        // raised to at least 5. The walk stops once the parent is null or an id has already been
        // seen.
        while (currentCategoryId != null && seen.add(currentCategoryId)) {
            frequencies[currentCategoryId] = maxOf(frequencies[currentCategoryId] ?: 0, usageCount)
            val parentId = parentById[currentCategoryId]
            // A category listed as its own parent ends the walk at once.
            if (parentId == currentCategoryId) {
                break
            }
            currentCategoryId = parentId
        }
    }

    return frequencies
}

/**
 * The result holds the explicit ids plus every card's category and all of that category's
 * ancestors.
 */
fun buildSetCategoryScope(
    categories: List<CategoryEntity>,
    cards: List<Card>,
    explicitCategoryIds: Set<Int>
): Set<Int> {
    val scopedIds = explicitCategoryIds.toMutableSet()
    val parentById = categories.associate { it.id to it.parentId }

    cards.forEach { card ->
        var currentCategoryId: Int? = card.categoryId
        val seen = mutableSetOf<Int>()

        while (currentCategoryId != null && seen.add(currentCategoryId)) {
            scopedIds.add(currentCategoryId)
            // An id absent from categories maps to null, so the walk stops after adding it.
            currentCategoryId = parentById[currentCategoryId]
        }
    }

    return scopedIds
}

/**
 * Index 2 maps to 2000, which restores even ORDER_STEP gaps.
 */
fun getNormalizedOrder(index: Int): Int = index * ORDER_STEP
