/*
 * Turns each emitted id list into the held cards whose id appears in it.
 */
package com.example.govori.viewmodel

import com.example.govori.data.CardEntity
import kotlinx.coroutines.flow.FlowCollector

class MainViewModelFilteredCardsMapCollector<T>(
    private val collector: FlowCollector<List<CardEntity>>,
    private val cardsInlined: List<CardEntity>
) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        // Keeps the order of cardsInlined and drops ids with no card, so ids [3, 1] over cards 1,
        // 2, 3 give cards 1, 3.
        collector.emit(cardsInlined.filter { card -> card.id in value.toSet() })
    }
}
