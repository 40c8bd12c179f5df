/*
 * Draws one group's page as a scrolling column of cards, driven entirely by parameters. An
 * identity card shows the name, the kind, stats, activation, sync progress and errors. A plan card
 * is built from flattened billing fields by buildGroupPlanPanel, and recent billing events appear
 * when billing data exists. A ledger button always follows, and a delete button appears for groups
 * stored on the device. Every action goes up through callbacks; the only local state is the two
 * flags for the rename and delete dialogs, which are drawn after the Scaffold so they overlay it.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.govori.network.MigrationProgress
import com.example.govori.network.SyncProgress
import com.example.govori.network.UserBillingStatusResponse
import com.example.govori.ui.composables.GovoriTopBar

/**
 * Страница группы: активация или загрузка, тариф и токены, последние списания, переименование и
 * удаление с устройства.
 */
@Composable
fun GroupScreen(
    groupId: Int,
    isLocalGroup: Boolean,
    billingStatus: UserBillingStatusResponse?,
    isActive: Boolean,
    activationAction: GroupActivationAction,
    billingLoading: Boolean,
    isLoggedIn: Boolean,
    groupName: String?,
    hasGroupMeta: Boolean,
    localStats: AccountStats?,
    groupSyncProgress: SyncProgress,
    localSnapshotMediaFailures: Int,
    registeringGroup: Boolean,
    migrationProgress: MigrationProgress?,
    onActivate: () -> Unit,
    onOpenGroupBilling: () -> Unit,
    onRegister: () -> Unit,
    onRegisterGroup: () -> Unit,
    onOpenBillingLedger: () -> Unit,
    onRenameGroup: (String) -> Unit,
    onDeleteGroup: () -> Unit,
    onBack: () -> Unit,
) {
    // Plain remember, not rememberSaveable, so an open dialog does not survive activity recreation
    // such as rotation.
    var showRenameDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // With no name known, local groups read "Группа" and server groups show their id, e.g. id 42
    // gives "Серверная группа #42".
    val title = groupName ?: if (isLocalGroup) "Группа" else "Серверная группа #$groupId"
    // Billing data is flattened into plain values. The plan title prefers the readable title over
    // the raw plan key. With billingStatus null, the title and balance are null and the plan
    // counts as inactive, because service_active must be exactly true.
    val plan = buildGroupPlanPanel(
        isLocalGroup = isLocalGroup,
        hasRegisteredAccount = isLoggedIn,
        planTitleOrNull = billingStatus?.current_plan?.title ?: billingStatus?.current_plan_key,
        isPlanActive = billingStatus?.service_active == true,
        planUntilRaw = billingStatus?.service_access_until,
        tokenBalanceOrNull = billingStatus?.token_balance,
        isLoading = billingLoading,
    )

    // The Scaffold padding is applied outside the scroll, so content clears the top bar; the 16dp
    // padding is inside it, so that margin scrolls with the content.
    Scaffold(topBar = { GovoriTopBar(title = title, onBack = onBack, backTestTag = "groupBackButton") }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .testTag("groupScreen"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the title the remaining width, which keeps the edit
                        // icon pinned to the right edge.
                        Text(
                            title,
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.weight(1f).testTag("groupName"),
                        )
                        // Only a group stored on the device has a name to change.
                        if (hasGroupMeta) {
                            IconButton(
                                onClick = { showRenameDialog = true },
                                modifier = Modifier.testTag("groupRenameButton"),
                            ) {
                                Icon(Icons.Filled.Edit, contentDescription = "Переименовать")
                            }
                        }
                    }
                    // The kind line, e.g. an active server group 7 reads "Серверная группа #7 ·
                    // активна".
                    Text(
                        buildString {
                            append(if (isLocalGroup) "Локальная группа" else "Серверная группа #$groupId")
                            if (isActive) append(" · активна")
                        },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.testTag("groupKind"),
                    )
                    // Counts are shown only when localStats is non-null; otherwise the line is
                    // omitted.
                    localStats?.let { stats ->
                        Text(
                            "Карточек: ${stats.cardsCount}, категорий: ${stats.categoriesCount}, наборов: ${stats.setsCount}",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.testTag("groupStats"),
                        )
                    }
                    // Shows either the activate/download button or a note explaining why no button
                    // is offered.
                    GroupActivationContent(activationAction, onActivate)
                    // The bar is determinate when the sync reports a download fraction and
                    // indeterminate otherwise.
                    if (groupSyncProgress.isRunning) {
                        val fraction = groupSyncProgress.downloadFraction
                        if (fraction != null) {
                            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        Text("Загружаем группу с сервера…", style = MaterialTheme.typography.bodySmall)
                    }
                    // The error is shown whenever it is non-null, independent of isRunning, so it
                    // stays visible after the sync stops.
                    groupSyncProgress.error?.let { error ->
                        Text(
                            "Синхронизация не удалась: $error",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.testTag("groupSyncError"),
                        )
                    }
                    // Shown only for a positive count, so zero failures leave no line.
                    if (localSnapshotMediaFailures > 0) {
                        Text(
                            "Не скачались изображения: $localSnapshotMediaFailures",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.testTag("groupMediaFailures"),
                        )
                    }
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                // registeringGroup becomes the panel's migrating state, so while registration runs
                // the button label switches to migration progress. onRegister and onRegisterGroup
                // stay separate: one opens account registration, the other moves the group to the
                // server.
                GroupPlanContent(
                    plan = plan,
                    isMigrating = registeringGroup,
                    onOpenRegistration = onRegister,
                    onMigrateToServer = onRegisterGroup,
                    onOpenBillingWeb = onOpenGroupBilling,
                    migrationProgress = migrationProgress,
                )
            }

            // The events card needs the full status object, so it is omitted while billingStatus
            // is null.
            if (billingStatus != null) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    GroupBillingEventsContent(billing = billingStatus)
                }
            }
            // The ledger button is shown regardless of login or billing state.
            OutlinedButton(
                onClick = onOpenBillingLedger,
                modifier = Modifier.fillMaxWidth().testTag("groupBillingLedgerButton"),
            ) {
                Text("История токенов")
            }

            // Deletion uses the same hasGroupMeta gate as renaming, so both act only on groups
            // with device metadata.
            if (hasGroupMeta) {
                Button(
                    onClick = { showDeleteDialog = true },
                    modifier = Modifier.fillMaxWidth().testTag("groupDeleteButton"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) {
                    GroupDeleteLabel(isLocalGroup)
                }
            }
        }
    }

    if (showRenameDialog) {
        // This remember sits inside the if, so its state is dropped when the dialog closes. Each
        // opening therefore restarts from the current groupName, or from an empty field when the
        // name is null.
        var newName by remember { mutableStateOf(groupName.orEmpty()) }
        // Saving passes the trimmed text and is disabled for blank input, so onRenameGroup never
        // receives an empty or all-space name.
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            title = { Text("Переименовать группу") },
            text = {
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    label = { Text("Название") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("groupRenameInput"),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onRenameGroup(newName.trim())
                        showRenameDialog = false
                    },
                    enabled = newName.isNotBlank(),
                    modifier = Modifier.testTag("groupRenameConfirm"),
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { showRenameDialog = false }) { Text("Отмена") } },
        )
    }

    if (showDeleteDialog) {
        // The message differs by kind: a local group loses all its content, a server group is only
        // removed from the device. On confirm, the flag is cleared before onDeleteGroup runs.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { Text("Удалить группу?") },
            text = {
                Text(
                    if (isLocalGroup) {
                        "Группа и всё её содержимое будут удалены с устройства."
                    } else {
                        "Группа будет удалена с устройства. На сервере она останется."
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteDialog = false
                        onDeleteGroup()
                    },
                    modifier = Modifier.testTag("groupDeleteConfirm"),
                ) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog = false }) { Text("Отмена") } },
        )
    }
}

/** The activation row: a button to open or download the group, or why neither is possible. */
@Composable
private fun GroupActivationContent(action: GroupActivationAction, onActivate: () -> Unit) {
    when (action) {
        // ACTIVATE and DOWNLOAD call the same onActivate; only the button label differs.
        GroupActivationAction.ACTIVATE, GroupActivationAction.DOWNLOAD -> Button(
            onClick = onActivate,
            modifier = Modifier.fillMaxWidth().testTag("groupActivateButton"),
        ) {
            Text(if (action == GroupActivationAction.ACTIVATE) "Активировать" else "Скачать с сервера")
        }
        // NONE means the group is already open here, so a note replaces the button.
        GroupActivationAction.NONE -> Text(
            "Группа открыта на этом устройстве",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.testTag("groupActiveNote"),
        )
        // UNAVAILABLE is shown in the error color, with no action offered.
        GroupActivationAction.UNAVAILABLE -> Text(
            "Группа недоступна: на устройстве её нет, а скачать без тарифа нельзя",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.testTag("groupUnavailableNote"),
        )
    }
}
