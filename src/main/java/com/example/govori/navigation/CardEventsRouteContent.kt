/*
 * Shows the events screen for one card. It reads the cardId navigation argument, finds that card
 * in MainViewModel's sorted card flow and passes its event link to CardEventsScreen. Edited links
 * are saved through CardsViewModel.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.data.mappers.toDomainCards
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.ui.screens.CardEventsScreen
import com.example.govori.viewmodel.MainViewModel

internal class CardEventsRouteContent(
    private val mainViewModel: MainViewModel,
    private val cardsViewModel: CardsViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // When the cardId argument is missing, the route returns early and renders nothing.
        val cardId = backStackEntry.arguments?.getInt("cardId") ?: return
        val cardsEntities by mainViewModel.sortedCards.collectAsStateWithLifecycle(initialValue = emptyList())
        // The lookup reruns only when the entity list or the id changes. The card stays null while
        // the flow still holds its empty initial value or lacks the id, so eventUrl is null then.
        val card = remember(cardsEntities, cardId) {
            cardsEntities.toDomainCards().find { it.id == cardId }
        }
        val eventUrl = card?.eventLink
        CardEventsScreen(
            cardId = cardId,
            eventUrl = eventUrl,
            onSaveEventUrl = { newUrl ->
                if (card != null) {
                    // A save made while card is still null is dropped. Otherwise copy replaces
                    // only eventLink and keeps every other field.
                    cardsViewModel.updateCard(card.copy(eventLink = newUrl))
                }
            },
            onBack = { navController.popBackStack() }
        )
    }
}
