/*
 * Shows the Yandex image search seeded with the entry's "query" argument and returns a picked
 * image URL through the shared card-form view model, then pops back.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.ui.screens.YandexSearchScreen

internal class YandexSearchRouteContent(
    private val cardFormViewModel: CardFormViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A null bundle or absent "query" key gives ""; an entry with query "cat" opens the search
        // prefilled with "cat".
        val query = backStackEntry.arguments?.getString("query") ?: ""
        YandexSearchScreen(
            onImageSelected = { imageUrl ->
                cardFormViewModel.setYandexImageUrl(imageUrl)
                navController.popBackStack()
            },
            onBack = { navController.popBackStack() },
            initialQuery = query
        )
    }
}
