/*
 * Builds the token-billing summary for an image search feature. The first overload collects the
 * cached billing status and config from SyncService. The second merges them per feature key, with
 * the user status taking priority over the config. imageSearchErrorMessage turns a search failure
 * into a user-facing text.
 */
@file:JvmName("ImageSearchBillingKt")

package com.example.govori.ui.viewmodels

import com.example.govori.network.BillingConfigResponse
import com.example.govori.network.SyncService
import com.example.govori.network.UserBillingStatusResponse

internal fun buildImageSearchBillingUiState(
    syncService: SyncService,
    featureKey: String,
    fallbackTitle: String
): ImageSearchBillingUiState {
    val status = syncService.getCachedActiveBillingStatus()
    // The local balance is read only when no cached active status exists.
    val localTokenBalance = if (status == null) {
        syncService.getLocalBillingTokenBalance()
    } else {
        null
    }
    return buildImageSearchBillingUiState(
        config = syncService.getCachedBillingConfig(),
        status = status,
        localTokenBalance = localTokenBalance,
        featureKey = featureKey,
        fallbackTitle = fallbackTitle
    )
}

internal fun buildImageSearchBillingUiState(
    config: BillingConfigResponse,
    status: UserBillingStatusResponse?,
    localTokenBalance: Int?,
    featureKey: String,
    fallbackTitle: String
): ImageSearchBillingUiState {
    val configUsage = config.usage_limits[featureKey]
    val statusUsage = status?.usage_limits?.get(featureKey)
    // Each value falls back from the status to the config to a default. With neither entry, cost
    // is 1, balance 0 and the threshold comes from the token wallet.
    val tokenCost = statusUsage?.token_cost ?: configUsage?.token_cost ?: 1
    val tokenBalance = status?.token_balance ?: localTokenBalance ?: 0
    val warningThreshold = statusUsage?.warning_threshold
        ?: configUsage?.warning_threshold
        ?: config.token_wallet.warning_threshold

    return ImageSearchBillingUiState(
        title = statusUsage?.title ?: configUsage?.title ?: fallbackTitle,
        tokenCost = tokenCost,
        tokenBalance = tokenBalance,
        isLow = statusUsage?.isLow ?: (tokenBalance <= warningThreshold),
        isExhausted = statusUsage?.isExhausted ?: (tokenBalance < tokenCost)
    )
}

internal fun imageSearchErrorMessage(error: Throwable): String {
    val message = error.message.orEmpty()
    return when {
        "quota" in message.lowercase() || "402" in message || "token" in message.lowercase() || "" in message.lowercase() -> {
            imageSearchInsufficientTokensMessage()
        }
        message.isNotBlank() -> message
        else -> "Не удалось выполнить поиск изображений"
    }
}

internal fun imageSearchInsufficientTokensMessage(): String {
    return "Недостаточно токенов для поиска изображений"
}
