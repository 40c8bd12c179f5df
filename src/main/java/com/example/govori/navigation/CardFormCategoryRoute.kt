/*
 * Opens the card form to create a new card. cardId is always passed as null, and the category is
 * preselected from the "categoryId" navigation argument only when that argument is positive.
 * Deleting a card from the form is forwarded to cardsViewModel.deleteCard. The class is a
 * composable function of (AnimatedContentScope, NavBackStackEntry), so an instance can serve as a
 * destination's content.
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

internal class CardFormCategoryRoute(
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
        // Non-positive ids mean no preselected category
        val categoryId = backStackEntry.arguments?.getInt("categoryId")?.takeIf { it > 0 }
        // For example, an argument of 7 preselects category 7, while 0, a negative id or missing
        // arguments all give initialCategoryId = null.
        CardFormWrapperRefactored(
            navController = navController,
            mainViewModel = mainViewModel,
            cardFormViewModel = cardFormViewModel,
            navigationViewModel = navigationViewModel,
            cardId = null,
            initialCategoryId = categoryId,
            onDeleteCard = { cardId -> cardsViewModel.deleteCard(cardId) }
        )
    }
}
