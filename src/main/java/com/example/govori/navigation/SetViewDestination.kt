/*
 * Shows SetViewScreen for the set id in the back-stack arguments and turns its three callbacks
 * into navigation actions: back pops the stack, edit opens the set form route for this set, and a
 * card tap opens that card's route.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.ui.screens.SetViewScreen
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.ui.viewmodels.SetViewModel

@Composable
fun AnimatedContentScope.SetViewDestination(
    backStackEntry: NavBackStackEntry,
    setViewModel: SetViewModel,
    categoryViewModel: CategoryViewModel,
    navController: NavHostController
) {
    val setId = backStackEntry.arguments?.getInt("setId")
    // Both routes capture the setId read above; the card route is built as a literal path from the
    // card id.
    if (setId != null) {
        SetViewScreen(
            setId = setId,
            setViewModel = setViewModel,
            categoryViewModel = categoryViewModel,
            onBack = { navController.popBackStack() },
            onNavigateToEdit = { navController.navigate(Route.SetForm.withId(setId)) },
            onNavigateToCard = { cardId ->
                navController.navigate("/cards/$cardId")
            }
        )
    }
}
