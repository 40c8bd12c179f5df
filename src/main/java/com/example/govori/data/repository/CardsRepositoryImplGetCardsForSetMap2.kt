/*
 * Collector that maps each incoming entity list to domain cards, sorts it and forwards exactly one
 * list downstream per input.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.FlowCollector

class CardsRepositoryImplGetCardsForSetMap2(private val downstream: FlowCollector<List<Card>>) : FlowCollector<List<CardEntity>> {
    override suspend fun emit(value: List<CardEntity>) {
        // sortedWith is stable, so cards that compareCards ranks equal keep their DAO order.
        val sortedCards: List<Card> = value.map { it.toDomainModel() }.sortedWith(CardComparatorAdapter(CardsRepositoryImplGetCardsForSetCardOrder))
        downstream.emit(sortedCards)
    }
}
