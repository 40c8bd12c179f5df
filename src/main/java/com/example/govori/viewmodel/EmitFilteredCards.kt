/*
 * Narrows a card list to the cards of one set when a set id is given and the internal flag is
 * false. Otherwise the list passes through unchanged as a single emission.
 */
package com.example.govori.viewmodel

import com.example.govori.data.CardEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun MainViewModel.emitFilteredCards(
    collector: FlowCollector<List<CardEntity>>,
    input: Triple<List<CardEntity>, Int?, Boolean>
) {
    val (cards, setId, isInternal) = input
    // For example, (cards, 3, false) watches set 3's card ids, while (cards, null, false) or
    // (cards, 3, true) emits cards as given.
    if (!isInternal && setId != null) {
        val cardIdsInSet = setDao.observeCardIdsForSet(setId)
        collector.emitAll(MainViewModelFilteredCardsMap(cardIdsInSet, cards))
    } else {
        collector.emitAll(flowOf(cards))
    }
}
