package com.example.govori.viewmodel

import com.example.govori.data.CardEntity

/**
 * Combines the card list, the selected category id and the favorites flag into one [Triple].
 */
private class MainViewModelFilteredCards1 :
    suspend (List<CardEntity>, Int?, Boolean) -> Triple<List<CardEntity>, Int?, Boolean> {
    /**
     * Argument order matches the Triple fields: cards first, then category id, then the favorites
     * flag.
     */
    override suspend operator fun invoke(
        allCards: List<CardEntity>,
        selectedCategoryId: Int?,
        showFavoritesOnly: Boolean
    ): Triple<List<CardEntity>, Int?, Boolean> =
        Triple(allCards, selectedCategoryId, showFavoritesOnly)
}
