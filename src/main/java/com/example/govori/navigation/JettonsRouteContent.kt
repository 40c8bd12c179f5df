/*
 * Adapts the jettons screen to the navigation host's content signature, passing it only the nav
 * controller; the animation scope and back-stack entry are accepted but not forwarded.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.govori.presentation.applets.jettons.JettonsScreen

internal class JettonsRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        JettonsScreen(navController = navController)
    }
}
