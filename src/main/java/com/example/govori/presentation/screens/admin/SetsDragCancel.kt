/*
 * Ends the dragging state on a cancelled drag without reporting any new order.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.runtime.MutableState

internal class SetsDragCancel(
    private val isDragging: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isDragging.value = false
    }
}
