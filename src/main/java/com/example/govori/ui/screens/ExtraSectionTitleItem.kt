/*
 * Draws a section heading inside a lazy grid item as full-width text in the theme's
 * onSurfaceVariant colour and titleSmall style, with 16dp of space above and 8dp below.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ExtraSectionTitleItem(private val extraSectionTitle: String) {
    /**
     * Declared as an operator extension on LazyGridItemScope, so it can be invoked only from
     * within a grid item's content.
     */
    @Composable
    operator fun LazyGridItemScope.invoke() {
        val modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 8.dp)
        Text(
            text = extraSectionTitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
            modifier = modifier
        )
    }
}
