package com.example.govori.navigation

import androidx.compose.runtime.MutableState

import com.example.govori.data.mappers.toDomain
import com.example.govori.viewmodel.MainViewModel

/**
 * Replaces cardSets with the card's sets mapped to domain models.
 */
private suspend fun loadCardSets(
    viewModel: MainViewModel,
    cardId: Int,
    cardSets: MutableState<List<com.example.govori.domain.model.Set>>
) {
    // If the card has no row, cardSets keeps its previous value.
    viewModel.setDao.getCardWithSets(cardId)?.let { cardWithSets ->
        val domainSets = cardWithSets.sets.map { it.toDomain() }
        cardSets.value = domainSets
    }
}
