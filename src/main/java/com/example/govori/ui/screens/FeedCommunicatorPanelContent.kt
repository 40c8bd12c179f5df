package com.example.govori.ui.screens

import androidx.compose.runtime.Composable

/**
 * Wraps a panel composable so it can be passed as a plain composable content lambda.
 */
internal class FeedCommunicatorPanelContent(
    private val communicatorPanel: @Composable () -> Unit,
) : (@Composable () -> Unit) {

    @Composable
    override fun invoke() {
        communicatorPanel()
    }
}
