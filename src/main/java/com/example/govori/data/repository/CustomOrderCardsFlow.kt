/*
 * Turns an entity list flow into a flow of cards in compareCards order or its reverse, chosen by
 * ascending, for each collect call.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomOrderCardsFlow(
    private val upstream: Flow<List<CardEntity>>,
    private val ascending: Boolean
) : Flow<List<Card>> {

    override suspend fun collect(collector: FlowCollector<List<Card>>) {
        upstream.collect(CustomOrderCardsCollector(collector, ascending))
    }
}
