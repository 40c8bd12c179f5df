/*
 * Shows the card form for an existing card by reading the "cardId" navigation argument and passing
 * it, with the shared view models, to CardFormWrapperRefactored. Deleting a card from the form is
 * forwarded to cardsViewModel.deleteCard. Because the class is itself a composable function of
 * (AnimatedContentScope, NavBackStackEntry), an instance can be passed wherever a destination
 * content lambda is expected.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.viewmodel.MainViewModel

internal class CardFormCardRoute(
    private val navController: NavHostController,
    private val mainViewModel: MainViewModel,
    private val cardFormViewModel: CardFormViewModel,
    private val navigationViewModel: NavigationViewModel,
    private val cardsViewModel: CardsViewModel
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Bundle.getInt returns 0 for a missing key, so cardId is null only when the entry has no
        // arguments at all, and unlike the category route a 0 is passed on unfiltered.
        val cardId = backStackEntry.arguments?.getInt("cardId")
        CardFormWrapperRefactored(
            navController = navController,
            mainViewModel = mainViewModel,
            cardFormViewModel = cardFormViewModel,
            navigationViewModel = navigationViewModel,
            cardId = cardId,
            onDeleteCard = { targetCardId -> cardsViewModel.deleteCard(targetCardId) }
        )
    }
}
