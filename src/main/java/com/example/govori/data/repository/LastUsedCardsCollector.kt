package com.example.govori.data.repository

import com.example.govori.data.CardEntity
import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.FlowCollector

class LastUsedCardsCollector<T>(
    private val downstream: FlowCollector<List<Card>>,
    private val ascending: Boolean
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val cards = (value as List<CardEntity>)
            .map { it.toDomainModel() }
            .sortedWith { a, b ->
                // Избранное всегда выше остальных
                val favDiff = (if (b.favorite) 1 else 0).compareTo(if (a.favorite) 1 else 0)
                // Favourites come first: a favourite a against non-favourite b gives 0 compared
                // with 1, so -1, and a sorts first.
                if (favDiff != 0) return@sortedWith favDiff

                // Внутри каждой группы сортируем по lastUsedAt
                val aTime = a.lastUsedAt ?: Long.MIN_VALUE
                // A null lastUsedAt becomes Long.MIN_VALUE, so never-used cards sort last within
                // their group.
                val bTime = b.lastUsedAt ?: Long.MIN_VALUE
                bTime.compareTo(aTime)
            }
            .let {
                // The base order is newest first; ascending reverses each group separately, so
                // favourites stay first.
                if (ascending) it.partition { c -> c.favorite }.let { (fav, rest) -> fav.reversed() + rest.reversed() } else it
            }

        downstream.emit(cards)
    }
}
