package com.example.govori.navigation

import com.example.govori.viewmodel.MainViewModel

/**
 * Переименовывает группу через репозиторий рабочих групп.
 */
internal suspend fun renameGroup(
    mainViewModel: MainViewModel,
    groupId: Int,
    name: String,
) {
    // No error handling here: a failure from rename propagates to the caller.
    mainViewModel.workspaceGroups.rename(groupId, name)
}
