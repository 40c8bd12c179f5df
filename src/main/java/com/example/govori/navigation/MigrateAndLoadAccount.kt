/*
 * Moves the active local group to the server, then refreshes account data into Compose state
 * holders. migrateAndLoadAccount turns the MigrationOutcome into one status message and calls
 * loadAccount whatever the outcome. Only after that does it clear the loading flags, so the
 * spinner covers both steps. loadAccount fetches user stats, then the fresh billing status, then
 * personal billing events when the status is not group-scoped, then the token balance. It writes
 * each value only after that call's success check.
 */
package com.example.govori.navigation

import androidx.compose.runtime.MutableState
import com.example.govori.domain.usecase.MigrationOutcome
import com.example.govori.domain.usecase.MigrationRefusal
import com.example.govori.network.BillingUsageEventDto
import com.example.govori.network.UserBillingStatusResponse
import com.example.govori.sync.WorkspaceSyncMode
import com.example.govori.ui.screens.AccountStats
import com.example.govori.viewmodel.MainViewModel

/**
 * Перенести локальную группу на сервер и подтянуть аккаунт: статистика,
 * биллинг и баланс токенов с сервера.
 */
internal suspend fun migrateAndLoadAccount(
    mainViewModel: MainViewModel,
    workspaceSyncMode: MutableState<WorkspaceSyncMode>,
    syncStatusMessage: MutableState<String?>,
    accountStats: MutableState<AccountStats?>,
    userBillingStatus: MutableState<UserBillingStatusResponse?>,
    userBillingStatusFresh: MutableState<Boolean>,
    userBillingEvents: MutableState<List<BillingUsageEventDto>>,
    accountTokenBalance: MutableState<Int?>,
    isLoading: MutableState<Boolean>,
    loadingText: MutableState<String?>,
) {
    val outcome = mainViewModel.migrateLocalGroupToServer(mainViewModel.prefs.activeGroupId)
    // The mode is reread from prefs regardless of outcome, so the UI shows whatever the migration
    // stored.
    workspaceSyncMode.value = mainViewModel.prefs.workspaceSyncMode
    // The when is used as an expression over outcome and refusal reasons, so adding a new variant
    // fails compilation here until it gets a message.
    val message = when (outcome) {
        is MigrationOutcome.Migrated -> {
            // Даже когда группа переехала, часть изображений могла не
            // дозалиться — честно предупреждаем, а не рапортуем «всё ок».
            if (outcome.mediaFailedCards > 0) {
                "Группа перенесена, но у ${outcome.mediaFailedCards} карточек не доехали " +
                    "изображения — откройте их и сохраните заново"
            } else {
                "Группа перенесена на сервер, синхронизация включена"
            }
        }
        is MigrationOutcome.Refused -> when (outcome.reason) {
            MigrationRefusal.NOT_SIGNED_IN -> "Сначала войдите в аккаунт"
            MigrationRefusal.ALREADY_ON_SERVER -> "Группа уже на сервере"
            MigrationRefusal.NO_SERVER_GROUP ->
                "Дождитесь связи с сервером: группа ещё не заведена на бэке"
            MigrationRefusal.NO_ACTIVE_PLAN ->
                "Перенос доступен по тарифу Про: подключите его на странице группы"
        }
        is MigrationOutcome.Failed -> outcome.error.message ?: "Не удалось отправить локальную базу"
    }
    syncStatusMessage.value = message
    // Подтягиваем аккаунт всё равно: ошибка переноса не повод не показать
    // статистику.
    loadAccount(
        mainViewModel, accountStats, userBillingStatus, userBillingStatusFresh, userBillingEvents,
        accountTokenBalance,
    )
    isLoading.value = false
    loadingText.value = null
}

/**
 * Подтянуть аккаунт с сервера: статистика, биллинг и баланс токенов. Ошибки не пробрасываются:
 * то, что не загрузилось, остаётся как было.
 */
internal suspend fun loadAccount(
    mainViewModel: MainViewModel,
    accountStats: MutableState<AccountStats?>,
    userBillingStatus: MutableState<UserBillingStatusResponse?>,
    userBillingStatusFresh: MutableState<Boolean>,
    userBillingEvents: MutableState<List<BillingUsageEventDto>>,
    accountTokenBalance: MutableState<Int?>,
) {
    // Any exception silently skips the remaining steps. Values already assigned stay, and later
    // ones keep their previous state.
    try {
        val stats = mainViewModel.syncService.getUserStats()
        if (stats.isSuccess) {
            accountStats.value = stats.getOrNull()?.toAccountStats()
        }
        val billingStatus = mainViewModel.syncService.getFreshActiveBillingStatus()
        if (billingStatus.isSuccess) {
            userBillingStatus.value = billingStatus.getOrNull()
            // Fresh is true only when the call succeeded with a non-null body. Events are replaced
            // from that status and become empty if it carries none.
            userBillingStatusFresh.value = userBillingStatus.value != null
            userBillingEvents.value = userBillingStatus.value?.events.orEmpty()
        } else {
            userBillingStatusFresh.value = false
        }
        // Личные события запрашиваем, только если статус не групповой
        if (userBillingStatus.value?.scope != "group") {
            val billingEvents = mainViewModel.syncService.getUserBillingEvents()
            if (billingEvents.isSuccess) {
                userBillingEvents.value = billingEvents.getOrNull()?.events.orEmpty()
            }
        }
        // The balance is derived from the current billing status. A null result keeps the old
        // balance instead of clearing it.
        accountTokenBalance.value = loadAccountTokenBalance(mainViewModel.syncService, userBillingStatus.value)
            ?: accountTokenBalance.value
    } catch (_: Exception) {
    }
}
