/*
 * Cold flow that, on each collect, subscribes to the set's card source and passes every list
 * through SetCardsCollector for filtering and sorting.
 */
package com.example.govori.presentation.viewmodel

import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SetCardsFlow(
    private val source: Flow<List<Card>>,
    private val categoryId: Int?
) : Flow<List<Card>> {
    override suspend fun collect(collector: FlowCollector<List<Card>>) {
        source.collect(SetCardsCollector(collector, categoryId))
    }
}
