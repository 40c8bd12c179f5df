/*
 * Builds the web billing URL for the current wallet scope and opens it in an external viewer,
 * reporting the outcome through a status message. For group scope, the server's group id is looked
 * up first. A failed lookup sets an error message, but URL building still goes ahead with a null
 * id.
 */
package com.example.govori.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.govori.network.UserBillingStatusResponse
import com.example.govori.ui.screens.BillingWebLinks
import com.example.govori.viewmodel.MainViewModel

/** Billing URL rules live in [com.example.govori.ui.screens.BillingWebLinks]. */
internal suspend fun openBillingPage(
    mainViewModel: MainViewModel,
    userBillingStatus: MutableState<UserBillingStatusResponse?>,
    syncStatusMessage: MutableState<String?>,
    context: Context,
) {
    val billingStatus = userBillingStatus.value
    val scope = billingStatus?.scope
    // Group billing links use the group's id as known to the server.
    val serverGroupId =
        if (scope == "group") {
            mainViewModel.syncService.serverGroupForBilling(mainViewModel.prefs.activeGroupId)
                .getOrElse { error ->
                    syncStatusMessage.value =
                        "Не удалось открыть оплату группы: ${error.message ?: "группа не найдена на сервере"}"
                    null
                }
        } else {
            null
        }
    // If accountBillingUrl returns null, the function returns without touching the status message,
    // so an earlier group-lookup error stays visible.
    val url = BillingWebLinks.accountBillingUrl(
        baseUrl = mainViewModel.prefs.syncServerBaseUrl,
        walletScope = scope,
        serverGroupId = serverGroupId,
        userId = mainViewModel.prefs.userId,
    ) ?: return
    val opened =
        runCatching {
            // startActivity can throw, for example when no app handles the intent; runCatching
            // turns that into opened = false.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.isSuccess
    syncStatusMessage.value =
        if (opened) "Открыта страница оплаты на сайте" else "Не удалось открыть страницу оплаты"
}
