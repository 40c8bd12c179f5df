/*
 * Adapts an entity flow into a flow of one category's cards: each collect wraps the collector in a
 * CategoryCardsCollector and collects upstream through it.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CategoryCardsFlow(
    private val upstream: Flow<List<CardEntity>>,
    private val categoryId: Int
) : Flow<List<Card>> {

    override suspend fun collect(collector: FlowCollector<List<Card>>) {
        upstream.collect(
            CategoryCardsCollector(collector, categoryId)
        )
    }
}
