package com.example.govori.ui.screens

import androidx.compose.runtime.Composable

/**
 * Wraps a panel composable; the caller invokes an instance inside a composable slot.
 */
internal class FeedCommunicatorPanelContent(
    private val communicatorPanel: @Composable () -> Unit,
) {

    @Composable
    operator fun invoke() {
        communicatorPanel()
    }
}
