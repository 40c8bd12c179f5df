/*
 * Shows the messenger mode settings screen for the active group and connects it to the view model.
 * The settings, their loaded flag and the active group id are collected as lifecycle-aware state.
 * A change of group triggers a refresh. Whether the group is server-backed is derived from its id
 * on each recomposition. Patches go straight to the view model, and back pops the navigation
 * stack.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.data.GroupIds
import com.example.govori.ui.screens.MessengerModeSettingsScreen
import com.example.govori.viewmodel.MainViewModel

class MessengerModeSettingsDestination(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val settings by mainViewModel.messengerSettings.collectAsStateWithLifecycle()
        val messengerSettingsLoaded by mainViewModel.messengerSettingsLoaded.collectAsStateWithLifecycle()
        // The group id comes from the preferences flow, not from the view model's own state, so
        // the screen follows whatever group is stored as active.
        val activeGroupId by mainViewModel.prefs.activeGroupIdFlow.collectAsStateWithLifecycle()

        // Keyed on the group id, this runs on first composition and again whenever the group
        // changes. Switching groups therefore reloads that group's settings instead of showing the
        // previous group's values.
        LaunchedEffect(activeGroupId) {
            mainViewModel.refreshMessengerModeSettings()
        }

        // Editing waits until the settings are loaded, so the screen never patches the defaults
        // shown before the refresh finishes.
        MessengerModeSettingsScreen(
            settings = settings,
            isServerGroup = GroupIds.isServerBacked(activeGroupId),
            canEdit = messengerSettingsLoaded,
            canManage = true,
            onPatch = { patch ->
                mainViewModel.updateMessengerSettings(patch)
            },
            onBack = {
                navController.popBackStack()
            },
        )
    }
}
