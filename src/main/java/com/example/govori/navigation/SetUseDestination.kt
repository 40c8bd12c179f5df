/*
 * Opens SetUseWrapper for the set id taken from the back-stack arguments and passes it the
 * navigation controller and five view models unchanged. This destination holds no state of its
 * own; the wrapper receives everything it uses from here.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SelectedCardsViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.viewmodel.MainViewModel

@Composable
fun AnimatedContentScope.SetUseDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    mainViewModel: MainViewModel,
    selectedCardsViewModel: SelectedCardsViewModel,
    navigationViewModel: NavigationViewModel,
    settingsViewModel: SettingsViewModel,
    categoryViewModel: CategoryViewModel
) {
    val setId = backStackEntry.arguments?.getInt("setId")
    // The screen is skipped only when the argument bundle is null; a bundle missing the key yields
    // 0 from getInt, which passes this check.
    if (setId != null) {
        SetUseWrapper(
            navController = navController,
            setId = setId,
            mainViewModel = mainViewModel,
            selectedCardsViewModel = selectedCardsViewModel,
            navigationViewModel = navigationViewModel,
            settingsViewModel = settingsViewModel,
            categoryViewModel = categoryViewModel
        )
    }
}
