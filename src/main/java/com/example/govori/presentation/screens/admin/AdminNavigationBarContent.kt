/*
 * Fills the admin screen's bottom navigation row with a cards tab, a data sets tab and an options
 * button that opens a dropdown. The selected tab and the menu's visibility are read from
 * AdminScreenState and changed only through AdminScreenActions, so this code keeps no state of its
 * own. The options button and the dropdown share the showMenuVisible flag: the button toggles it,
 * and the menu is shown while it is true.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.example.govori.ui.screens.AdminTab

@Composable
internal fun RowScope.AdminNavigationBarContent(
    state: AdminScreenState,
    actions: AdminScreenActions
) {
    NavigationBarItem(
        modifier = Modifier.testTag("adminCardsTab"),
        selected = state.selectedTab == AdminTab.CARDS,
        onClick = { actions.onTabSelected(AdminTab.CARDS) },
        icon = { Icon(Icons.Default.Palette, contentDescription = null) },
        label = { Text(strings.get("AdminCardsTab")) },
    )

    NavigationBarItem(
        modifier = Modifier.testTag("adminSetsTab"),
        selected = state.selectedTab == AdminTab.SETS,
        onClick = { actions.onTabSelected(AdminTab.SETS) },
        icon = { Icon(Icons.Default.Folder, contentDescription = null) },
        label = { Text(strings.get("DataSetsTab")) },
    )

    // The button counts as selected while the menu is open, and a click flips the flag, so a
    // second tap closes the menu again.
    NavigationBarItem(
        modifier = Modifier.testTag("adminOptionsButton"),
        selected = state.showMenuVisible,
        onClick = { actions.onShowMenuChange(!state.showMenuVisible) },
        icon = { Icon(Icons.Default.MoreVert, contentDescription = null) },
        label = { Text(strings.get("Options")) },
    )

    // Dismissing, for example by tapping outside, always sets the flag to false. The negative
    // offset moves the menu 10 dp up and 10 dp left of its anchor.
    DropdownMenu(
        expanded = state.showMenuVisible,
        onDismissRequest = { actions.onShowMenuChange(false) },
        offset = DpOffset(x = (-10).dp, y = (-10).dp),
    ) {
        AdminOptionsMenuContent(actions)
    }
}
