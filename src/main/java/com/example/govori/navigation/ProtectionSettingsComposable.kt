/*
 * Connects the protection settings route to ProtectionSettingsScreen. It reads the current pattern
 * requirement from shared State and sends toggle changes to SettingsViewModel. It uses the
 * navigation controller to open the change-pattern route or to go back.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.screens.ProtectionSettingsScreen

internal class ProtectionSettingsComposable(
    private val settingsViewModel: SettingsViewModel,
    private val navController: NavHostController,
    private val requirePatternForAdmin: State<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Reading requirePatternForAdmin.value during composition subscribes this call to the
        // State, so a new value recomposes the screen.
        ProtectionSettingsScreen(
            requirePatternForAdmin = requirePatternForAdmin.value,
            onRequirePatternForAdminChange = settingsViewModel::onRequirePatternForAdminChanged,
            onNavigateToChangePattern = { navController.navigate(Route.ChangePattern.path) },
            onBack = { navController.popBackStack() }
        )
    }
}
