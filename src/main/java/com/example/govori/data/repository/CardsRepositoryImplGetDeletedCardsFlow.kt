/*
 * Lazily wraps the entity flow; each collect routes it through a
 * CardsRepositoryImplGetDeletedCardsMap2 collector, so every entity list arrives as domain cards,
 * unsorted.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CardsRepositoryImplGetDeletedCardsFlow(private val upstream: Flow<List<CardEntity>>) : Flow<List<Card>> {
    override suspend fun collect(collector: FlowCollector<List<Card>>) {
        upstream.collect(CardsRepositoryImplGetDeletedCardsMap2(collector))
    }
}
