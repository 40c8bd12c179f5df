package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.ui.screens.ArasaacSearchScreen

/**
 * Destination composable for ARASAAC image search.
 *
 * Handles ARASAAC symbol search for finding appropriate symbols to illustrate cards.
 * The selected symbol URL is handed to the card form.
 *
 * @param cardFormViewModel ViewModel for receiving search results
 * @param navController Navigation controller for back navigation
 */
class ArasaacSearchDestination(
    private val cardFormViewModel: CardFormViewModel,
    private val navController: NavHostController
) {
    /**
     * Runs as a NavHost destination. The scope and entry are not read here; the search starts with
     * empty text because no card text is passed in.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both callbacks pop only this screen. The URL is stored on the shared CardFormViewModel
        // first, so the card form below already has it when it resumes.
        ArasaacSearchScreen(
            onImageSelected = { symbolUrl ->
                // Set selected symbol in CardFormViewModel before navigating back
                cardFormViewModel.setArasaacImageUrl(symbolUrl)
                navController.popBackStack()
            },
            onBack = {
                navController.popBackStack()
            },
            initialQuery = ""
        )
    }
}
