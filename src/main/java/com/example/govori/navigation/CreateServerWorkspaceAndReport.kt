/*
 * Asks the sync service to create a server workspace with the given name, writes a success or
 * failure message into the shared status state, then clears the loading flags.
 */
package com.example.govori.navigation

import androidx.compose.runtime.MutableState
import com.example.govori.viewmodel.MainViewModel

/**
 * Создать серверную группу и отчитаться о результате в общей строке сообщений.
 */
internal suspend fun createServerWorkspaceAndReport(
    mainViewModel: MainViewModel,
    name: String,
    syncStatusMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    loadingText: MutableState<String?>,
) {
    mainViewModel.syncService.createServerWorkspace(name)
        .onSuccess { group ->
            syncStatusMessage.value =
                "Группа «${group.displayName ?: name}» создана. Открыть её можно на странице групп"
        }
        .onFailure { error ->
            syncStatusMessage.value = error.message ?: "Не удалось создать группу"
        }
    // The flags are reset after either branch, so the spinner stops whether creation succeeded or
    // failed.
    isLoading.value = false
    loadingText.value = null
}
