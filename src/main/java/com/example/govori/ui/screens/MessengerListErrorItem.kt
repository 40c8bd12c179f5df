/*
 * Shows a caller-supplied error message as a list entry, styled in the theme's error color.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class MessengerListErrorItem(
    private val message: String,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Unlike the empty item, no width or padding is set, and the test tag messengerListError
        // marks it for tests.
        Text(
            message,
            modifier = Modifier.testTag("messengerListError"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
        )
    }

}
