/*
 * Runs long-press drag detection for one set. It wires the start, end, cancel and move callbacks
 * to a shared float of drag distance, a shared moved flag, the dragging state and the displayed
 * list.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.govori.data.SetEntity

import kotlin.jvm.internal.Ref

internal class SetsDragHandler(
    private val isDragging: MutableState<Boolean>,
    private val actions: AdminScreenActions,
    private val displayedSets: MutableState<List<SetEntity>>,
    private val set: SetEntity
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Created once per run of this handler, before detection starts, so every drag detected in
        // that run shares these two values.
        val accumulatedDrag = Ref.FloatRef()
        val orderChanged = Ref.BooleanRef()

        detectDragGesturesAfterLongPress(
            DragStartHandler(accumulatedDrag, orderChanged, isDragging),
            SetsDragEnd(orderChanged, actions, isDragging, displayedSets),
            SetsDragCancel(isDragging),
            SetsDragAmount(accumulatedDrag, this, orderChanged, set, actions, displayedSets)
        )
    }
}
