package com.example.govori.navigation

import com.example.govori.data.mappers.toDomain
import com.example.govori.viewmodel.MainViewModel

/**
 * Returns the card's sets mapped to domain models; a card with no row has none.
 */
internal suspend fun loadCardSets(
    viewModel: MainViewModel,
    cardId: Int
): List<com.example.govori.domain.model.Set> =
    viewModel.setDao.getCardWithSets(cardId)?.sets?.map { it.toDomain() }.orEmpty()
