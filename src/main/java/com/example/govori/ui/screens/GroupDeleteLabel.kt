/*
 * Picks the group delete button text: "Delete" for a local group, otherwise "Delete from device".
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.GroupDeleteLabel(isLocalGroup: Boolean) {
    Text(if (isLocalGroup) "Удалить" else "Удалить с устройства")
}
