package com.example.govori.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * The conversation list's typing row: the bubble for [sender].
 */
internal class TypingIndicatorItem(
    private val sender: String
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") item: LazyItemScope,
    ) {
        ConversationTypingBubble(sender)
    }
}
