/*
 * Keeps only entities whose categoryId matches the configured one, maps them to domain cards in
 * upstream order, and forwards the result.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.FlowCollector

class CategoryCardsCollector<T>(
    private val downstream: FlowCollector<List<Card>>,
    private val categoryId: Int
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // If nothing matches, an empty list is still emitted.
        val list = (value as List<CardEntity>)
            .filter { it.categoryId == categoryId }
            .map { it.toDomainModel() }

        downstream.emit(list)
    }
}
