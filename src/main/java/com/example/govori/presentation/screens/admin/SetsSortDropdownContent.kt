/*
 * Supplies the single item of the sets sort dropdown, drawn inside the menu's ColumnScope. The
 * caller owns both state objects, so changing them recomposes whatever reads them.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.example.govori.utils.Strings

internal class SetsSortDropdownContent(
    private val sortMenuExpanded: MutableState<Boolean>,
    private val sortMode: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        dropdownMenu: ColumnScope
    ) {
        with(dropdownMenu) {
            // The label is picked from sortMode as it stands: sortModeOnDesc while sort mode is
            // on, sortModeOffDesc otherwise. A click first closes the menu, then flips the mode.
            // The test tag lets UI tests find this toggle.
            DropdownMenuItem(
                text = {
                    Text(stringResource(if (sortMode.value) Strings.Admin.sortModeOnDesc else Strings.Admin.sortModeOffDesc))
                },
                onClick = {
                    sortMenuExpanded.value = false
                    sortMode.value = !sortMode.value
                },
                modifier = Modifier.testTag("setsSortToggle"),
                leadingIcon = { Icon(Icons.Default.SwapVert, contentDescription = null) }
            )
        }
    }
}
