/*
 * Adapts an entity flow into cards ordered by LastUsedCardsCollector, favourites first, and passes
 * ascending through to reverse the order inside each group.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastUsedCardsFlow(
    private val upstream: Flow<List<CardEntity>>,
    private val ascending: Boolean
) : Flow<List<Card>> {

    override suspend fun collect(collector: FlowCollector<List<Card>>) {
        upstream.collect(
            LastUsedCardsCollector(collector, ascending)
        )
    }
}
