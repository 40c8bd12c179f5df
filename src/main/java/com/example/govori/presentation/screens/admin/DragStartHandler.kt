/*
 * Handles the start of a drag and ignores the start offset. It marks dragging as active, resets
 * the shared accumulated distance to zero and clears the order-changed flag before the new gesture
 * begins.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import kotlin.jvm.internal.Ref

internal class DragStartHandler(
    private val accumulatedDrag: Ref.FloatRef,
    private val orderChanged: Ref.BooleanRef,
    private val isDragging: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(
        it: Offset
    ) {
        isDragging.value = true
        accumulatedDrag.element = 0f
        orderChanged.element = false
    }
}
