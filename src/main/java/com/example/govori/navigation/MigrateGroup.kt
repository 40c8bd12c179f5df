/*
 * Moves a device-only group to the server through the view model, then logs the outcome and
 * reports it in a long toast. The caller's migration flag is cleared in a finally block, so it
 * resets even if the call throws. Only a Migrated outcome pops the back stack.
 */
package com.example.govori.navigation

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.govori.domain.usecase.MigrationOutcome
import com.example.govori.domain.usecase.MigrationRefusal
import com.example.govori.viewmodel.MainViewModel

/**
 * Переносит локальную группу (на устройстве) на сервер и включает для неё синхронизацию.
 * Полный/частичный/отказной исход явно сообщается пользователю; при `Migrated` уходим назад.
 */
internal suspend fun migrateGroup(
    mainViewModel: MainViewModel,
    groupId: Int,
    context: Context,
    navController: NavHostController,
    isMigratingGroup: MutableState<Boolean>,
) {
    val outcome =
        try {
            mainViewModel.migrateLocalGroupToServer(groupId)
        } finally {
            // This runs before the message is built, so the flag drops on return and on exception
            // alike. An exception skips the toast and navigation.
            isMigratingGroup.value = false
        }
    // A Migrated outcome with mediaFailedCards 3 gives the partial-success text naming 3 cards,
    // while 0 gives the full-success text.
    val message =
        when (outcome) {
            is MigrationOutcome.Migrated ->
                if (outcome.mediaFailedCards > 0) {
                    "Группа перенесена, но у ${outcome.mediaFailedCards} карточек не доехали " +
                        "изображения — откройте их и сохраните заново"
                } else {
                    "Группа перенесена на сервер, синхронизация включена"
                }
            is MigrationOutcome.Refused ->
                when (outcome.reason) {
                    // This when has no else branch, so adding a refusal value breaks compilation
                    // until it gets a message here.
                    MigrationRefusal.NOT_SIGNED_IN -> "Сначала войдите в аккаунт"
                    MigrationRefusal.ALREADY_ON_SERVER -> "Группа уже на сервере"
                    MigrationRefusal.NO_SERVER_GROUP -> "У группы нет серверной группы"
                    MigrationRefusal.NO_ACTIVE_PLAN -> "Тариф группы не оплачен"
                }
            is MigrationOutcome.Failed ->
                "Перенос не удался: ${outcome.error.message}. " +
                    "Содержимое осталось на устройстве."
        }
    Log.i("GroupMigration", "Перенос группы #$groupId: $outcome")
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    // The toast is shown first, so the user still sees it after the screen is popped.
    if (outcome is MigrationOutcome.Migrated) {
        // Группа перенесена — возвращаемся на предыдущий экран.
        navController.popBackStack()
    }
}
