package com.example.govori.viewmodel

import com.example.govori.data.CardEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list of ids to the cards of [cardsInlined] whose id is in that list.
 */
class MainViewModelFilteredCardsMap(
    private val receiver: Flow<List<Int>>,
    private val cardsInlined: List<CardEntity>
) : Flow<List<CardEntity>> {
    /**
     * The cards list is fixed at construction, so later changes to the card source are not seen by
     * this flow.
     */
    override suspend fun collect(collector: FlowCollector<List<CardEntity>>) {
        receiver.collect(MainViewModelFilteredCardsMapCollector<List<Int>>(collector, cardsInlined))
    }
}
