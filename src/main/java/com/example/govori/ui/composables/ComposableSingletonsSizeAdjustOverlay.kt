/*
 * Defines a row-scoped composable lambda that shows a fixed text label as button content.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val doneButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Готово")
}
