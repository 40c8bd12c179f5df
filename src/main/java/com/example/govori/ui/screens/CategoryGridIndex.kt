/*
 * Indexes child categories and cards by parent category id, keeps per-category frequency counts,
 * and memoizes preview card lists per category and disabled-card flag; a missing key yields an
 * empty list, not null.
 */
package com.example.govori.ui.screens

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card

internal class CategoryGridIndex(
    val childrenByParent: Map<Int?, List<CategoryEntity>>,
    val cardsByCategory: Map<Int?, List<Card>>,
    val categoryFrequencies: Map<Int, Int>
) {
    private val previewCardsCache = mutableMapOf<Pair<Int, Boolean>, List<CategoryPreviewCard>>()

    fun cachedPreviewCards(
        categoryId: Int,
        showDisabledCards: Boolean,
        compute: () -> List<CategoryPreviewCard>
    ): List<CategoryPreviewCard> {
        val cacheKey = categoryId to showDisabledCards
        // compute runs only on the first miss for a key; its list is kept and reused by every
        // later call, and nothing is ever evicted.
        return previewCardsCache.getOrPut(cacheKey, compute)
    }

    fun children(parentId: Int?): List<CategoryEntity> = childrenByParent[parentId].orEmpty()
    fun cardsOf(categoryId: Int?): List<Card> = cardsByCategory[categoryId].orEmpty()
}
