/*
 * Draws a centered placeholder text for the conversation list that switches between a loading
 * notice and an empty-list notice based on one loaded flag.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class MessengerListEmptyItem(
    private val isLoaded: Boolean,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Both the text and the test tag follow isLoaded: false gives the loading text with tag
        // messengerListLoading, true gives the empty text with tag messengerListEmpty, so tests
        // can tell the two states apart.
        Text(
            if (isLoaded) {
                "Диалогов пока нет. Собеседников добавляют в группу в браузере."
            } else {
                "Загрузка диалогов…"
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 24.dp)
                .testTag(
                    if (isLoaded) "messengerListEmpty" else "messengerListLoading",
                ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }

}
