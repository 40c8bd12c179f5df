/*
 * Shows the ARASAAC image search seeded with the entry's "query" argument and returns a picked
 * image URL through the shared card-form view model, then pops back.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.ui.screens.ArasaacSearchScreen

internal class ArasaacSearchRouteContent(
    private val cardFormViewModel: CardFormViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Missing arguments or a missing "query" key both give an empty string, so the screen
        // never receives null.
        val query = backStackEntry.arguments?.getString("query") ?: ""
        ArasaacSearchScreen(
            onImageSelected = { imageUrl ->
                cardFormViewModel.setArasaacImageUrl(imageUrl)
                navController.popBackStack()
            },
            onBack = { navController.popBackStack() },
            initialQuery = query
        )
    }
}
