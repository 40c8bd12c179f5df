/*
 * Shows the Unsplash search seeded with the entry's "query" argument and returns a picked image
 * URL through the shared card-form view model, then pops back.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.ui.screens.UnsplashSearchScreen

internal class UnsplashSearchRouteContent(
    private val cardFormViewModel: CardFormViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Missing arguments or a missing "query" key fall back to an empty string, matching the
        // empty-query route's behaviour.
        val query = backStackEntry.arguments?.getString("query") ?: ""
        UnsplashSearchScreen(
            onImageSelected = { imageUrl ->
                cardFormViewModel.setUnsplashImageUrl(imageUrl)
                navController.popBackStack()
            },
            onBack = { navController.popBackStack() },
            initialQuery = query
        )
    }
}
