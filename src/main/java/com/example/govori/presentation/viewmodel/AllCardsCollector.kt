/*
 * Filters and sorts each card list on its way to a wrapped downstream collector.
 */
package com.example.govori.presentation.viewmodel

import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.FlowCollector

internal class AllCardsCollector(
    private val collector: FlowCollector<List<Card>>,
    private val categoryId: Int?
) : FlowCollector<List<Card>> {
    override suspend fun emit(value: List<Card>) {
        // A null categoryId keeps the whole list; otherwise only cards with that categoryId
        // remain, so cards with category ids 1, 2, 1 and id 1 keep two cards.
        collector.emit(value
            .let { list -> categoryId?.let { id -> list.filter { it.categoryId == id } } ?: list }
            .sortedWith(CanonicalCardComparator))
    }
}
