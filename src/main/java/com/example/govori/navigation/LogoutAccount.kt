/*
 * Signs the user out through the sync service, then clears loading state and sets the finished
 * flag. The workspace sync mode is re-read from preferences afterwards, so the UI shows whatever
 * logout left there.
 */
package com.example.govori.navigation

import androidx.compose.runtime.MutableState
import com.example.govori.sync.WorkspaceSyncMode
import com.example.govori.viewmodel.MainViewModel

internal suspend fun logoutAccount(
    mainViewModel: MainViewModel,
    workspaceSyncMode: MutableState<WorkspaceSyncMode>,
    isLoading: MutableState<Boolean>,
    loadingText: MutableState<String?>,
    logoutFinished: MutableState<Boolean>,
) {
    // Any exception from server logout is caught here, so the state updates below always run.
    runCatching {
        mainViewModel.syncService.logout()
    }.onFailure {
        // Local credentials are cleared even if server-side logout could not be confirmed.
        mainViewModel.prefs.clearUserCredentials()
    }
    workspaceSyncMode.value = mainViewModel.prefs.workspaceSyncMode
    isLoading.value = false
    loadingText.value = null
    logoutFinished.value = true
}
