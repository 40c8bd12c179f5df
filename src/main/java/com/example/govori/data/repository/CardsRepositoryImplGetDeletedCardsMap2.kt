/*
 * Collector that turns each entity list into domain cards and passes them on in the DAO's order,
 * since it applies no sort.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.FlowCollector

class CardsRepositoryImplGetDeletedCardsMap2(private val downstream: FlowCollector<List<Card>>) : FlowCollector<List<CardEntity>> {
    override suspend fun emit(value: List<CardEntity>) {
        val cards: List<Card> = value.map { it.toDomainModel() }
        downstream.emit(cards)
    }
}
