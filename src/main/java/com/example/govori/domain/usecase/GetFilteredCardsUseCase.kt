package com.example.govori.domain.usecase

import com.example.govori.domain.model.Card
import com.example.govori.domain.repository.CardsRepository
import com.example.govori.domain.repository.SetsRepository
import com.example.govori.ui.screens.CardSortMethod
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * Get filtered and sorted cards based on current settings.
 */
class GetFilteredCardsUseCase(
    private val cardsRepository: CardsRepository,
    private val setsRepository: SetsRepository
) {
    /**
     * Emits a new list whenever cards change and, if showUnavailableInSet is true, whenever the
     * active set changes; filters apply in order category, then search.
     */
    operator fun invoke(
        categoryId: Int? = null,
        searchQuery: String? = null,
        sortMethod: CardSortMethod = CardSortMethod.CUSTOM_ORDER,
        showUnavailableInSet: Boolean = false
    ): Flow<List<Card>> {
        val cardsFlow = cardsRepository.getAllCards()
        // The active set is only observed when unavailable cards are to be shown
        val activeSetFlow = if (showUnavailableInSet) setsRepository.getActiveSet() else flowOf(null)

        // The active set value is ignored, so it only triggers a re-emission with identical
        // filtering.
        return combine(cardsFlow, activeSetFlow) { cards, _ ->
            var filtered = cards

            // Filter by category
            if (categoryId != null) {
                filtered = filtered.filter { it.categoryId == categoryId }
            }

            // Filter by search query
            if (!searchQuery.isNullOrBlank()) {
                filtered = filtered.filter {
                    // A blank query never reaches here, so whitespace-only input keeps every card.
                    it.name.contains(searchQuery, ignoreCase = true)
                }
            }

            // The active set does not filter cards here; all cards pass through.

            // Sort
            when (sortMethod) {
                CardSortMethod.CUSTOM_ORDER -> {
                    // sortedBy is stable, so cards with equal sortOrder keep their repository
                    // order.
                    filtered.sortedBy { it.sortOrder }
                }
                CardSortMethod.USAGE_COUNT -> {
                    filtered.sortedByDescending { it.usageCount }
                }
                CardSortMethod.LAST_USED -> {
                    // A card never used counts as 0L and sinks below every dated card.
                    filtered.sortedByDescending { it.lastUsedAt ?: 0L }
                }
            }
        }
    }
}
