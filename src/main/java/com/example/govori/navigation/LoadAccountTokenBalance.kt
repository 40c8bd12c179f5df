package com.example.govori.navigation

import com.example.govori.network.SyncService
import com.example.govori.network.UserBillingStatusResponse

/**
 * Баланс токенов для экрана аккаунта: баланс кошелька из статуса биллинга; без статуса и без
 * серверного сеанса — локальный кошелёк устройства. Null — баланс узнать не удалось.
 */
internal fun loadAccountTokenBalance(syncService: SyncService, status: UserBillingStatusResponse?): Int? =
    status?.token_balance
        ?: syncService.getLocalBillingTokenBalance().takeIf { !syncService.hasBackendBillingSession() }
