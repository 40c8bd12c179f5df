/*
 * Draws one lazy-list entry as a tool row with id jettons that calls the stored callback when
 * tapped.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable

internal class MessengerListJettonsItem(
    private val onOpenJettons: () -> Unit,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Scope and index are ignored, so the row is the same wherever it appears in the list.
        ToolRow(
            id = "jettons",
            icon = Icons.Filled.Star,
            title = "Жетоны",
            subtitle = "Жетонная система поощрения",
            onClick = onOpenJettons,
        )
    }

}
