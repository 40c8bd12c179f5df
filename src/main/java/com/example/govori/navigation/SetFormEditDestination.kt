package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.viewmodel.MainViewModel

/**
 * Destination composable for editing an existing set.
 *
 * Handles existing set editing using MainViewModel and PrefsManager. Passes navigation
 * callbacks that use NavController for proper back navigation.
 *
 * @param mainViewModel ViewModel containing preferences and state
 * @param navController Navigation controller for back navigation
 */
class SetFormEditDestination(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument yields null, which the wrapper reads as creation mode rather than
        // editing.
        val setId = entry.arguments?.getInt("setId")
        // Saving and cancelling both pop back. Shared preferences from MainViewModel are passed so
        // the wrapper can read and store sets.
        SetFormWrapperRefactored(
            id = setId,
            prefsManager = mainViewModel.prefs,
            onBack = { navController.popBackStack() },
            onSetSaved = { navController.popBackStack() }
        )
    }
}
