/*
 * Draws the communicator tool row inside a box, as one lazy-list entry whose scope and index go
 * unused.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class MessengerListPinnedToolItem(
    private val onOpenCommunicator: () -> Unit,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The box only adds the messengerPinnedTool tag and top-start alignment; the inner row
        // repeats the id, icon, title and subtitle of MessengerListCommunicatorItem, so the tag is
        // what distinguishes this copy in tests.
        Box(
            modifier = Modifier.testTag("messengerPinnedTool"),
            contentAlignment = Alignment.TopStart,
        ) {
            ToolRow(
                id = "communicator",
                icon = Icons.Filled.ViewModule,
                title = "Коммуникатор",
                subtitle = "Карточки и составление сообщений",
                onClick = onOpenCommunicator,
            )
        }
    }

}
