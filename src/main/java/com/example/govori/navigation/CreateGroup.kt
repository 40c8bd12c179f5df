/*
 * Creates a local workspace group through the view model, then sets the caller's status message to
 * text that names the group.
 */
package com.example.govori.navigation

import androidx.compose.runtime.MutableState
import com.example.govori.viewmodel.MainViewModel

internal suspend fun createGroup(
    mainViewModel: MainViewModel,
    name: String,
    statusMessage: MutableState<String>
) {
    mainViewModel.workspaceGroups.createLocalGroup(name)
    statusMessage.value =
        "Группа «$name» создана. Чтобы работать в ней, откройте её и нажмите «Активировать»"
}
