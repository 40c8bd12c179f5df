package com.example.govori.navigation

import com.example.govori.viewmodel.MainViewModel

/**
 * Что делать с серверной группой, которая осталась от пустой локальной группы при принятии
 * серверного аккаунта после входа: удалить её на сервере.
 */
internal fun authSignInAdoption(mainViewModel: MainViewModel): suspend (groupId: Int) -> Unit =
    { groupId -> deleteServerGroupForAdoption(mainViewModel, groupId) }
