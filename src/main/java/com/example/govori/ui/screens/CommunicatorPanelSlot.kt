/*
 * Wraps a composable lambda in a class that is itself a composable function and calls it
 * unchanged.
 */
package com.example.govori.ui.screens

import androidx.compose.runtime.Composable

private class CommunicatorPanelSlot(
    private val communicatorPanel: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        communicatorPanel()
    }
}
