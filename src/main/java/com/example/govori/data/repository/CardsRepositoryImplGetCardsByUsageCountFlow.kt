/*
 * Does nothing until collected; each collect runs the entity flow through a
 * CardsRepositoryImplGetCardsByUsageCountMap2 collector, which sorts converted cards and reverses
 * them when ascending is true.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CardsRepositoryImplGetCardsByUsageCountFlow(private val upstream: Flow<List<CardEntity>>, private val ascending: Boolean) : Flow<List<Card>> {
    override suspend fun collect(collector: FlowCollector<List<Card>>) {
        upstream.collect(CardsRepositoryImplGetCardsByUsageCountMap2(collector, ascending))
    }
}
