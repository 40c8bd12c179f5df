package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.FlowCollector

// Converts each entity list to domain cards, sorts them canonically and reverses the order when ascending is set.
class CardsRepositoryImplGetCardsByUsageCountMap2(private val downstream: FlowCollector<List<Card>>, private val ascending: Boolean) : FlowCollector<List<CardEntity>> {
    /**
     * Each upstream list is mapped, sorted and emitted once; an empty list is emitted as empty.
     */
    override suspend fun emit(value: List<CardEntity>) {
        val sortedCards: List<Card> = value.map { it.toDomainModel() }.sortedWith(CardComparatorAdapter(CardsRepositoryImplGetCardsByUsageCountCardOrder))
        // Reversing flips the canonical compareCards order, so changing compareCards also changes
        // the ascending result.
        val finalList: List<Card> = if (ascending) sortedCards.reversed() else sortedCards
        downstream.emit(finalList)
    }
}
