/*
 * Renders a small spinner only while the admin screen state reports busy work, packaged as a
 * composable function object that takes no arguments.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AdminBusyIndicator(
    private val state: AdminScreenState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When not busy, nothing is emitted, so the slot stays empty.
        if (state.isBusy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        }
    }
}
