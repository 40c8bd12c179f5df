/*
 * Renders the admin screen's exit button, whose click calls onNavigateBack. Only its icon and
 * accessibility label depend on the flag given when the object is built.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.example.govori.ui.composables.GovoriIcons

internal class AdminToCommunicatorButton(
    private val actions: AdminScreenActions,
    private val exitsToDialoguesList: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = { actions.onNavigateBack() },
            modifier = Modifier.testTag("adminToCommunicatorButton")
        ) {
            // The flag changes only the look. Both branches share the same click action, so the
            // actual destination is decided by the navigation handler, not here.
            if (exitsToDialoguesList) {
                Icon(
                    imageVector = Icons.Filled.Menu,
                    contentDescription = "К диалогам"
                )
            } else {
                Icon(
                    imageVector = GovoriIcons.filledGrid,
                    contentDescription = "К коммуникатору"
                )
            }
        }
    }
}
