/*
 * Supplies the two entries of the add menu, one for a card and one for a category, drawn inside a
 * dropdown's column scope. Each entry first closes the menu through the Boolean state the caller
 * passes in, then hands the click to its matching callback on AdminScreenActions.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCard
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun ColumnScope.AddCardMenuContent(
    actions: AdminScreenActions,
    showCardsAddMenuState: MutableState<Boolean>
) {
    // The menu is closed before the action runs, so it does not stay open behind whatever the
    // action does next.
    DropdownMenuItem(
        modifier = Modifier.testTag("addCardMenuItem"),
        text = { Text(strings.get("AddCard")) },
        leadingIcon = { Icon(Icons.Default.AddCard, contentDescription = null) },
        onClick = {
            showCardsAddMenuState.value = false
            actions.onAddCardClick()
        },
    )
    DropdownMenuItem(
        modifier = Modifier.testTag("addCategoryMenuItem"),
        text = { Text(strings.get("AddCategory")) },
        leadingIcon = { Icon(Icons.Default.CreateNewFolder, contentDescription = null) },
        onClick = {
            showCardsAddMenuState.value = false
            actions.onAddCategoryClick()
        },
    )
}
