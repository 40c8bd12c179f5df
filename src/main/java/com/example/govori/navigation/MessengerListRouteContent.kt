/*
 * Adapts the messenger list route to the navigation host's content signature, forwarding the main
 * view model and nav controller.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.govori.viewmodel.MainViewModel

internal class MessengerListRouteContent(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController,
    private val requirePatternForAdmin: State<Boolean>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading requirePatternForAdmin.value here subscribes this composition to the State, so a
        // change to the flag recomposes the route with the new requirePattern.
        MessengerListRoute(
            mainViewModel = mainViewModel,
            navController = navController,
            requirePattern = requirePatternForAdmin.value,
        )
    }
}
