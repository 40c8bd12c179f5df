/*
 * Lays out three icon buttons in a full-width row: light, system and dark, from left to right.
 * Each button passes one fixed theme mode to onThemeModeChange. The row holds no state and does
 * not mark which mode is current. Applying and remembering the choice is left to whoever handles
 * the action.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.govori.ui.composables.GovoriIcons
import com.example.govori.ui.theme.ThemeMode

internal class AdminThemeModeRow(
    private val actions: AdminScreenActions
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // SpaceEvenly puts equal gaps before, between and after the three buttons across the whole
        // width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            IconButton(
                onClick = { actions.onThemeModeChange(ThemeMode.LIGHT) }
            ) { Icon(
                    imageVector = GovoriIcons.lightTheme,
                    contentDescription = "Светлая тема"
                )
            }

            // The system option sits between light and dark, so the two explicit choices are at
            // the ends.
            IconButton(
                onClick = { actions.onThemeModeChange(ThemeMode.SYSTEM) }
            ) { Icon(
                    imageVector = GovoriIcons.systemTheme,
                    contentDescription = "Системная тема"
                )
            }

            IconButton(
                onClick = { actions.onThemeModeChange(ThemeMode.DARK) }
            ) { Icon(
                    imageVector = GovoriIcons.darkTheme,
                    contentDescription = "Темная тема"
                )
            }
        }
    }
}
