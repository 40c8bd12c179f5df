/*
 * Converts each emitted list of card entities to domain cards, sorts them with compareCards, and
 * forwards the sorted list downstream.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import com.example.govori.utils.compareCards
import kotlinx.coroutines.flow.FlowCollector

class AllCardsCollector<T>(
    private val downstream: FlowCollector<List<Card>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val cards = (value as List<CardEntity>)
            .map { it.toDomainModel() }
            .sortedWith { a, b ->
                compareCards(a, b)
            }

        // Emits exactly one sorted list per upstream value.
        downstream.emit(cards)
    }
}
