/*
 * A composable lambda object that draws an expand or collapse chevron. It picks the icon and the
 * description from the expanded flag captured at construction.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

private class ExpandToggleIcon(
    private val isExpanded: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                                                
                                                // When expanded, it shows ExpandLess with a
                                                // "collapse" description; otherwise it shows
                                                // ExpandMore with an "expand" description. The tint
                                                // is onSurface at 70% opacity.
                                                Icon(
                                                    imageVector = if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                                    contentDescription = if (isExpanded) "Свернуть" else "Развернуть",
                                                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                                                )
    }

}
