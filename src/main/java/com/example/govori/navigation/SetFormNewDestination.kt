package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.viewmodel.MainViewModel

/**
 * Destination composable for creating a new set.
 *
 * Opens the set form wrapper in creation mode (setId = null) and passes navigation
 * callbacks that use NavController for back navigation.
 *
 * @param mainViewModel The MainViewModel containing the state
 * @param navController NavController for navigation
 */
class SetFormNewDestination(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A null setId opens the wrapper in creation mode. Saving and cancelling both pop this
        // screen, so the caller needs no result.
        SetFormWrapperRefactored(
            id = null,
            prefsManager = mainViewModel.prefs,
            onBack = { navController.popBackStack() },
            onSetSaved = { navController.popBackStack() }
        )
    }
}
