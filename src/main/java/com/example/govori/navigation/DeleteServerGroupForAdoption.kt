package com.example.govori.navigation

import com.example.govori.network.deleteServerGroup
import com.example.govori.viewmodel.MainViewModel

// Удаляет серверную группу; ошибка удаления пробрасывается вызывающему.
internal suspend fun deleteServerGroupForAdoption(mainViewModel: MainViewModel, groupId: Int) {
    // With no sync service this does nothing and throws nothing.
    mainViewModel.syncService?.deleteServerGroup(groupId)?.getOrThrow()
}
