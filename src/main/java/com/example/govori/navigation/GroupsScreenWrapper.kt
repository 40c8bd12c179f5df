/*
 * Lists the device's groups together with the account's server groups, and lets the user create a
 * local group or open one. Device groups come from a flow, the active workspace from a preferences
 * flow, and server groups first from a cache and then from a refresh. buildGroupsList merges them
 * with the current filter. The create dialog hands the trimmed name to createGroup, and the status
 * text it can report is shown by GroupsScreenContent.
 */
package com.example.govori.navigation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.example.govori.R
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.ui.screens.GroupsFilter
import com.example.govori.ui.screens.GroupsScreenContent
import com.example.govori.ui.screens.buildGroupsList
import com.example.govori.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * Группы устройства и серверные группы аккаунта; создание локальной группы, переход на страницу
 * группы.
 */
@Composable
fun GroupsScreenWrapper(navController: NavHostController, mainViewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as an empty list until the flow first emits, and collection follows the lifecycle,
    // pausing while the screen is below STARTED.
    val deviceGroups by mainViewModel.workspaceGroups.observeGroupsWithCounts()
        .collectAsStateWithLifecycle(initialValue = emptyList())
    val activeWorkspace by mainViewModel.prefs.activeWorkspaceFlow.collectAsStateWithLifecycle()
    // Seeded synchronously from the cache for the current user; plain remember means the cache is
    // read again after recreation instead of restoring the refreshed list.
    var serverWorkspaces by remember {
        mutableStateOf(mainViewModel.prefs.getCachedServerWorkspacesForCurrentUser())
    }
    var filter by rememberSaveable { mutableStateOf(GroupsFilter.ALL) }
    val statusMessage = remember { mutableStateOf("") }
    var showCreateDialog by remember { mutableStateOf(false) }
    var newGroupName by remember { mutableStateOf("") }

    // The cached list shows at once; the account's server groups are then reloaded when signed in.
    LaunchedEffect(Unit) {
        // Only a successful refresh replaces the list; on failure, or when signed out, the cached
        // list stays.
        if (mainViewModel.prefs.isLoggedIn()) {
            mainViewModel.syncService.refreshServerWorkspaces().onSuccess { serverWorkspaces = it }
        }
    }

    // The merged list is rebuilt only when one of the four keys changes; the fallback lambda
    // formats a string resource with the group id for server groups that need a name.
    val groups = remember(deviceGroups, serverWorkspaces, activeWorkspace, filter) {
        buildGroupsList(
            deviceGroups = deviceGroups,
            serverWorkspaces = serverWorkspaces,
            active = activeWorkspace,
            filter = filter,
            serverGroupFallbackName = { id -> context.getString(R.string.workspace_server_group_name, id) },
        )
    }

    // An empty statusMessage is passed on as null, so GroupsScreenContent gets no status until
    // createGroup writes one.
    Scaffold(
        topBar = { GovoriTopBar(title = "Группы", onBack = { navController.popBackStack() }, backTestTag = "groupsBackButton") },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showCreateDialog = true },
                modifier = Modifier.testTag("groupsCreateButton"),
            ) {
                Icon(Icons.Filled.Add, contentDescription = "Создать группу")
            }
        },
    ) { padding ->
        GroupsScreenContent(
            padding = padding,
            statusMessage = statusMessage.value.ifEmpty { null },
            groups = groups,
            filter = filter,
            onFilterChange = { filter = it },
            onOpenGroup = { group -> navController.navigate(Route.Group.withId(group.id)) },
        )
    }

    // The dialog's name field and visibility are plain remembered state, and close resets both, so
    // reopening always starts blank.
    if (showCreateDialog) {
        val close = {
            showCreateDialog = false
            newGroupName = ""
        }
        // The confirm action reads the trimmed name before calling close, because close sets
        // newGroupName to "" and a later read would give an empty name. The button is enabled only
        // for a non-blank name, so the trimmed name is never empty. createGroup runs in
        // rememberCoroutineScope, which is cancelled when this screen leaves composition.
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Новая группа") },
            text = {
                OutlinedTextField(
                    value = newGroupName,
                    onValueChange = { newGroupName = it },
                    label = { Text("Название") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("groupsCreateNameInput"),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val name = newGroupName.trim()
                        close()
                        scope.launch { createGroup(mainViewModel, name, statusMessage) }
                    },
                    enabled = newGroupName.isNotBlank(),
                    modifier = Modifier.testTag("groupsCreateConfirm"),
                ) { Text("Создать") }
            },
            dismissButton = { TextButton(onClick = close) { Text("Отмена") } },
        )
    }
}
