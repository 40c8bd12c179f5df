/*
 * Shows SetCategoriesScreen for the set id carried in the back-stack arguments, and its back
 * action pops the navigation stack.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.ui.screens.SetCategoriesScreen
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.ui.viewmodels.SetViewModel

@Composable
fun AnimatedContentScope.SetCategoriesDestination(
    backStackEntry: NavBackStackEntry,
    setViewModel: SetViewModel,
    categoryViewModel: CategoryViewModel,
    navController: NavHostController
) {
    val setId = backStackEntry.arguments?.getInt("setId")
    // Nothing is drawn when the bundle is null; a bundle without the key still gives 0 from
    // getInt, so the screen then opens for set id 0.
    if (setId != null) {
        SetCategoriesScreen(
            setId = setId,
            setViewModel = setViewModel,
            categoryViewModel = categoryViewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
