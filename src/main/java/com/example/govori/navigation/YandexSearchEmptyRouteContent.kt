/*
 * Shows the Yandex image search with an empty starting query, for a destination that has no query
 * argument; a picked image URL is stored in the shared card-form view model.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.ui.screens.YandexSearchScreen

internal class YandexSearchEmptyRouteContent(
    private val cardFormViewModel: CardFormViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // On selection the URL is set before popping, so the view model already holds it when the
        // previous destination returns.
        YandexSearchScreen(
            onImageSelected = { imageUrl ->
                cardFormViewModel.setYandexImageUrl(imageUrl)
                navController.popBackStack()
            },
            onBack = { navController.popBackStack() },
            initialQuery = ""
        )
    }
}
