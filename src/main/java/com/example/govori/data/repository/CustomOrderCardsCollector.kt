/*
 * Maps each entity list to domain cards, sorts them by compareCards and forwards the list,
 * reversed when ascending is false.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import com.example.govori.utils.compareCards
import kotlinx.coroutines.flow.FlowCollector

class CustomOrderCardsCollector<T>(
    private val downstream: FlowCollector<List<Card>>,
    private val ascending: Boolean
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // For sorted A, B, C, ascending false emits C, B, A.
        val cards = (value as List<CardEntity>)
            .map { it.toDomainModel() }
            .sortedWith { a, b -> compareCards(a, b) }
            .let { if (ascending) it else it.reversed() }
        downstream.emit(cards)
    }
}
