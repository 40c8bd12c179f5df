/*
 * Draws a single lazy-list entry: a tool row that calls the stored callback when tapped.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.runtime.Composable

internal class MessengerListCommunicatorItem(
    private val onOpenCommunicator: () -> Unit,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The item scope and index passed in are ignored, so the row is identical at every list
        // position.
        ToolRow(
            id = "communicator",
            icon = Icons.Filled.ViewModule,
            title = "Коммуникатор",
            subtitle = "Карточки и составление сообщений",
            onClick = onOpenCommunicator,
        )
    }

}
