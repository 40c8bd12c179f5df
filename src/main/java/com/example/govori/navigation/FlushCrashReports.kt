/*
 * Asks the sync service to send stored crash reports, turns the result into a Russian status
 * message, and bumps a counter so observers re-read the pending count.
 */
package com.example.govori.navigation

import androidx.compose.runtime.MutableState
import com.example.govori.viewmodel.MainViewModel

internal suspend fun flushCrashReports(
    mainViewModel: MainViewModel,
    crashStatusMessage: MutableState<String>,
    crashPendingRefresh: MutableState<Int>,
) {
    mainViewModel.syncService.flushCrashReports()
        .onSuccess { sent ->
            crashStatusMessage.value =
                if (sent > 0) "Отправлено отчётов: $sent. Сообщение о падении ушло в Telegram." else "Отправлять нечего"
        }
        .onFailure { error ->
            crashStatusMessage.value = "Не ушло: ${error.message ?: "нет связи"}"
        }
    // Runs after success and failure alike, so the pending count is refreshed either way.
    crashPendingRefresh.value = crashPendingRefresh.value + 1
}
