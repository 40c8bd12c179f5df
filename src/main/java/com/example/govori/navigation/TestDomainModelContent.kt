/*
 * Hosts the test-domain-model destination and gives TestDomainModelScreen a back callback that
 * pops the NavHostController back stack.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.govori.ui.screens.TestDomainModelScreen

internal class TestDomainModelContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // popBackStack returns a Boolean, so the trailing Unit makes this lambda a () -> Unit.
        val onBack = remember(navController) { { navController.popBackStack(); Unit } }
        TestDomainModelScreen(onBack = onBack)
    }
}
