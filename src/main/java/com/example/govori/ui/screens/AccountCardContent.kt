/*
 * Renders the signed-in account card with an avatar, the name, three action buttons, a workspace
 * status line and the token balance, plus a dialog for naming a new server group. The web and
 * logout buttons call the caller's callbacks directly. The create button only opens the dialog,
 * and the typed name reaches onCreateServerGroup trimmed, after which the dialog clears and
 * closes. All three buttons are disabled while isLoading is true. The dialog flag and draft name
 * are held in remember state, so they survive recomposition but are lost when the composable
 * leaves the composition.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.govori.ui.composables.UserAvatar

@Composable
internal fun LoggedInContent(
    username: String,
    photoUrl: String?,
    onOpenAccountWeb: () -> Unit,
    isLoading: Boolean,
    onLogout: () -> Unit,
    isServerWorkspace: Boolean,
    accountTokenBalance: Int?,
    onOpenAccountBillingWeb: () -> Unit,
    serverHost: String?,
    serverGroupId: Int?,
    onCreateServerGroup: (String) -> Unit,
) {
    // Dialog visibility. It is set only by the create button and cleared by confirm, dismiss or
    // cancel.
    var showCreateGroupDialog by remember { mutableStateOf(false) }
    // Draft group name. Every path that closes the dialog resets it to empty, so reopening always
    // starts blank.
    var newGroupName by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        UserAvatar(
            name = username,
            imageUrl = photoUrl,
            size = 72,
            testTag = "accountAvatar",
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            username,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.testTag("accountUsername")
        )
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedButton(
            onClick = onOpenAccountWeb,
            modifier = Modifier.fillMaxWidth().testTag("accountOpenWebButton"),
            enabled = !isLoading
        ) {
            Text("Открыть sign-in и billing")
        }
        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth().testTag("accountLogoutButton"),
            enabled = !isLoading
        ) {
            Text("Выйти")
        }
        // Shown in both local and server workspaces. Nothing is created until the dialog is
        // confirmed.
        OutlinedButton(
            onClick = { showCreateGroupDialog = true },
            modifier = Modifier.fillMaxWidth().testTag("accountCreateGroupButton"),
            enabled = !isLoading
        ) {
            Text("Создать серверную базу")
        }
        // For example, serverHost null and serverGroupId 5 give "Открыта серверная база Govori,
        // группа #5". With a null group id the whole group suffix is dropped.
        Text(
            text = if (isServerWorkspace) {
                "Открыта серверная база ${serverHost ?: "Govori"}${serverGroupId?.let { ", группа #$it" } ?: ""}"
            } else {
                "Активна локальная база. Серверная синхронизация не запускается без выбора."
            },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("accountWorkspaceSummary")
        )

        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(modifier = Modifier.height(12.dp))

        // A null balance shows the "нет данных" placeholder instead of a number, while zero prints
        // as 0.
        Text(
            "Токены аккаунта: ${accountTokenBalance?.toString() ?: "нет данных"}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("accountTokenBalance")
        )
    }

    if (showCreateGroupDialog) {
        // Tapping outside or pressing back runs onDismissRequest, which clears the draft exactly
        // like the cancel button.
        AlertDialog(
            onDismissRequest = {
                showCreateGroupDialog = false
                newGroupName = ""
            },
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            title = { Text("Создать серверную базу") },
            text = {
                OutlinedTextField(
                    value = newGroupName,
                    onValueChange = { newGroupName = it },
                    label = { Text("Название") },
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("createServerGroupNameInput")
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val clean = newGroupName.trim()
                        if (clean.isNotEmpty()) {
                            // The button is enabled only for non-blank input, and the trimmed
                            // re-check makes a whitespace-only name do nothing. For example, "
                            // Team  " is sent as "Team".
                            onCreateServerGroup(clean)
                            newGroupName = ""
                            showCreateGroupDialog = false
                        }
                    },
                    enabled = newGroupName.isNotBlank(),
                ) {
                    Text("Создать")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showCreateGroupDialog = false
                        newGroupName = ""
                    }
                ) {
                    Text("Отмена")
                }
            }
        )
    }
}
