/*
 * Turns a triple of sort method, category id and set id into a card stream and forwards it. The
 * set id picks the repository source, the wrapping flow applies the category id, and the resulting
 * lists go to the given collector.
 */
package com.example.govori.presentation.viewmodel

import com.example.govori.domain.model.Card
import com.example.govori.ui.screens.CardSortMethod
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class CardsFlatMapper(private val model: CardsViewModel) :
    suspend (FlowCollector<List<Card>>, Triple<CardSortMethod, Int?, Int?>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<List<Card>>, value: Triple<CardSortMethod, Int?, Int?>) {
        val (_, categoryId, setId) = value
        // Cards of the selected set, or all cards; both filtered by category and sorted canonically.
        val flow: Flow<List<Card>> = if (setId != null) {
            // A non-null set id narrows the source to that set's cards.
            SetCardsFlow(model.cardsRepository.getCardsForSet(setId), categoryId)
        } else {
            AllCardsFlow(model.cardsRepository.getAllCards(), categoryId)
        }
        // emitAll collects the chosen flow and suspends while it runs, so this call lasts as long
        // as that source keeps emitting.
        collector.emitAll(flow)
    }
}
