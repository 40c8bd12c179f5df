/*
 * Switches the active workspace to a group and marks activation finished once the switch is ready,
 * either at once or after a background sync.
 */
package com.example.govori.navigation

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.govori.R
import com.example.govori.data.repository.WorkspaceSwitchResult
import com.example.govori.viewmodel.MainViewModel

suspend fun switchToWorkspace(
    mainViewModel: MainViewModel,
    groupId: Int,
    context: Context,
    activationFinished: MutableState<Boolean>
) {
    val unknownGroupName = context.getString(R.string.workspace_server_group_name, groupId)
    when (mainViewModel.workspaceGroups.switchTo(groupId, unknownGroupName)) {
        WorkspaceSwitchResult.LOCAL,
        WorkspaceSwitchResult.SERVER_WITHOUT_PLAN,
        WorkspaceSwitchResult.SERVER_WITHOUT_SESSION -> {
            activationFinished.value = true
        }

        // Cached server groups and those needing a download finish only when syncInBackground
        // calls onComplete.
        WorkspaceSwitchResult.SERVER_CACHED,
        WorkspaceSwitchResult.SERVER_NEEDS_DOWNLOAD -> {
            mainViewModel.syncInBackground(
                onComplete = { activationFinished.value = true }
            )
        }

        // Here the flag stays false, so popBackStackIfActivated does not leave the screen.
        WorkspaceSwitchResult.SERVER_NOT_ON_DEVICE -> Unit
    }
}
