/*
 * Shows a set's name, tinted with the theme's primary color for the active set and with onSurface
 * otherwise.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.govori.data.SetEntity

@Composable
internal fun SetNameText(
    set: SetEntity,
    isActiveSet: Boolean
) {
    Text(
        text = set.name,
        color = if (isActiveSet) 
            MaterialTheme.colorScheme.primary 
        else 
            MaterialTheme.colorScheme.onSurface
    )
}
