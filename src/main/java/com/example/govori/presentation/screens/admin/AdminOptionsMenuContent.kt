/*
 * Builds the admin options dropdown: a version line, six navigation entries, an update check and a
 * row of theme buttons, separated by dividers. Each entry that acts first calls
 * onShowMenuChange(false) and only then its own callback, so the menu is closed before navigation
 * or the update check begins. The version text comes from strings.get, called with the AppVersion
 * key and the version value.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun ColumnScope.AdminOptionsMenuContent(
    actions: AdminScreenActions
) {
    // Version row: clicking it does nothing
    DropdownMenuItem(
        text = {
            Text(
                text = strings.get("AppVersion", version),
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        onClick = {},
    )

    // The divider sets the version line apart from the entries that act.
    HorizontalDivider()

    // Each of the six navigation entries has a test tag so UI tests can find and click it. All of
    // them close the menu before they navigate.
    DropdownMenuItem(
        modifier = Modifier.testTag("settingsMenuItem"),
        text = { Text(strings.get("Settings")) },
        leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) },
        onClick = { actions.onShowMenuChange(false); actions.onNavigateToSettings() },
    )
    DropdownMenuItem(
        modifier = Modifier.testTag("accountMenuItem"),
        text = { Text(strings.get("AccountMenu")) },
        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
        onClick = { actions.onShowMenuChange(false); actions.onNavigateToAccount() },
    )
    DropdownMenuItem(
        modifier = Modifier.testTag("groupsMenuItem"),
        text = { Text(strings.get("GroupsMenu")) },
        leadingIcon = { Icon(Icons.Default.Group, contentDescription = null) },
        onClick = { actions.onShowMenuChange(false); actions.onNavigateToGroups() },
    )
    DropdownMenuItem(
        modifier = Modifier.testTag("trashMenuItem"),
        text = { Text(strings.get("TrashMenu")) },
        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
        onClick = { actions.onShowMenuChange(false); actions.onNavigateToTrash() },
    )
    DropdownMenuItem(
        modifier = Modifier.testTag("historyMenuItem"),
        text = { Text(strings.get("HistoryMenu")) },
        leadingIcon = { Icon(Icons.Default.History, contentDescription = null) },
        onClick = { actions.onShowMenuChange(false); actions.onNavigateToHistory() },
    )
    DropdownMenuItem(
        modifier = Modifier.testTag("testDomainMenuItem"),
        text = { Text(strings.get("TestDomainMenu")) },
        leadingIcon = { Icon(Icons.Default.Science, contentDescription = null) },
        onClick = { actions.onShowMenuChange(false); actions.onNavigateToTestDomain() },
    )

    // This divider sets the update check apart from the navigation entries above it.
    HorizontalDivider()

    // Unlike the entries above, the update check has no icon and no test tag.
    DropdownMenuItem(
        text = { Text(strings.get("CheckForUpdates")) },
        onClick = { actions.onShowMenuChange(false); actions.onCheckForUpdates() },
    )

    // Light, system and dark theme buttons.
    HorizontalDivider()
    // Nothing here closes the menu around the theme row, so whether choosing a theme closes it
    // depends on what AdminThemeModeRow does with the actions it is given.
    AdminThemeModeRow(actions)()
}
