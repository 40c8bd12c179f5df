/*
 * Connects the settings hub route to its screen. It collects the messenger settings from the main
 * view model with lifecycle awareness and passes the participants-tab flag to the hub screen, so
 * that tab follows the current settings. Each section entry navigates to its own route, and back
 * pops one entry.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.ui.screens.SettingsHubScreen
import com.example.govori.viewmodel.MainViewModel

internal class SettingsHubRouteContent(
    val mainViewModel: MainViewModel,
    val navController: NavHostController
)

@Composable
internal operator fun SettingsHubRouteContent.invoke(
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val settings by mainViewModel.messengerSettings.collectAsStateWithLifecycle()
    /**
     * Only this flag is read here, but the hub still recomposes each time the collected settings
     * change.
     */
    val showParticipantsTab = settings.showParticipantsTab
    /**
     * Each handler is remembered against navController, so the screen keeps receiving the same
     * lambda across recompositions until the controller changes.
     */
    val handleSettingsAppearance = remember(navController) { { navController.navigate(Route.SettingsAppearance.path) } }
    val handleSettingsMessenger = remember(navController) { { navController.navigate(Route.SettingsMessenger.path) } }
    val handleSettingsSpeech = remember(navController) { { navController.navigate(Route.SettingsSpeech.path) } }
    val handleSettingsParticipants = remember(navController) { { navController.navigate(Route.SettingsParticipants.path) } }
    val handleSettingsProtection = remember(navController) { { navController.navigate(Route.SettingsProtection.path) } }
    /**
     * Back pops a single entry and does not navigate to a named route.
     */
    SettingsHubScreen(showParticipantsTab = showParticipantsTab, onAppearance = handleSettingsAppearance, onMessenger = handleSettingsMessenger, onSpeech = handleSettingsSpeech, onParticipants = handleSettingsParticipants, onProtection = handleSettingsProtection, onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } })
}
