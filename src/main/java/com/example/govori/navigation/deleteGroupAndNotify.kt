/*
 * Deletes a workspace group, either a local group or a server group's snapshot on the device, then
 * shows a long toast describing the outcome and sets the activationFinished flag that
 * popBackStackIfActivated reads.
 */
package com.example.govori.navigation

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.govori.R
import com.example.govori.viewmodel.MainViewModel

suspend fun deleteGroupAndNotify(
    context: Context,
    isLocalGroup: Boolean,
    mainViewModel: MainViewModel,
    groupId: Int,
    activationFinished: MutableState<Boolean>
) {
    // The default name goes to both delete calls and is quoted in the toast when a replacement
    // group was created.
    val defaultGroupName = context.getString(R.string.workspace_default_group_name)
    val result = when {
        isLocalGroup ->
            mainViewModel.workspaceGroups.deleteLocalGroup(groupId, defaultGroupName)
        else ->
            mainViewModel.workspaceGroups.deleteServerGroupSnapshot(
                groupId = groupId,
                defaultName = defaultGroupName
            )
    }
    // A replacement id takes precedence, and a null result or one without a replacement falls
    // through to the plain local or server message.
    val message = when {
        result?.replacementGroupId != null ->
            "Группа удалена. Устройству нужен хотя бы один воркспейс, поэтому создана новая пустая группа «$defaultGroupName»"
        isLocalGroup ->
            "Группа удалена вместе с содержимым"
        else ->
            "Группа удалена с устройства. На сервере она осталась"
    }
    Toast.makeText(
        context,
        message,
        Toast.LENGTH_LONG
    ).show()
    // Set on every path after the toast, including when the result is null.
    activationFinished.value = true
}
