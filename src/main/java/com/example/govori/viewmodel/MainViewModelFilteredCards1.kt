package com.example.govori.viewmodel

import com.example.govori.data.CardEntity

/**
 * Combines the card list, the active set id and the show-all flag into one [Triple].
 */
internal class MainViewModelFilteredCards1 :
    suspend (List<CardEntity>, Int?, Boolean) -> Triple<List<CardEntity>, Int?, Boolean> {
    /**
     * Argument order matches the Triple fields: cards first, then set id, then the show-all flag.
     */
    override suspend operator fun invoke(
        allCards: List<CardEntity>,
        activeSetId: Int?,
        showAllCards: Boolean
    ): Triple<List<CardEntity>, Int?, Boolean> =
        Triple(allCards, activeSetId, showAllCards)
}
