/*
 * Suspending wrapper asking the main view model to reload messenger settings.
 */
package com.example.govori.navigation

import com.example.govori.viewmodel.MainViewModel

internal suspend fun refreshMessengerSettingsAction(mainViewModel: MainViewModel) {
    mainViewModel.refreshMessengerSettings()
}
