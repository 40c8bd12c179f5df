package com.example.govori.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.example.govori.ui.screens.BillingWebLinks
import com.example.govori.viewmodel.MainViewModel

/**
 * Открывает тарифы группы на сайте ([BillingWebLinks]): для локальной группы сначала
 * получаем её серверную группу. При сбое сообщаем об ошибке и ничего не открываем.
 */
internal suspend fun openGroupBilling(
    isLocalGroup: Boolean,
    groupId: Int,
    mainViewModel: MainViewModel,
    context: Context,
) {
    val serverGroupId: Int? =
        if (!isLocalGroup) {
            groupId
        } else {
            // A local group has no billing page of its own, so it is resolved to its server group
            // first. On failure the user gets a toast and the result becomes null.
            mainViewModel.syncService.serverGroupForBilling(groupId)
                .onFailure { e ->
                    Toast.makeText(context, "Не удалось открыть тарифы: ${e.message}", Toast.LENGTH_LONG).show()
                }.getOrNull()
        }
    // A null id means resolution failed and the error was already shown, so nothing opens.
    val gid = serverGroupId ?: return
    val url = BillingWebLinks.groupBilling(mainViewModel.prefs.syncServerBaseUrl, gid)
    // If no activity can handle the link, the failure is swallowed and nothing opens.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}
