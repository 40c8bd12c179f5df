/*
 * Nothing happens until collected; each collect feeds the entity flow into a
 * CardsRepositoryImplGetCardsForSetMap2 collector, so callers get domain cards sorted by
 * compareCards and never reversed.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CardsRepositoryImplGetCardsForSetFlow(private val upstream: Flow<List<CardEntity>>) : Flow<List<Card>> {
    override suspend fun collect(collector: FlowCollector<List<Card>>) {
        upstream.collect(CardsRepositoryImplGetCardsForSetMap2(collector))
    }
}
