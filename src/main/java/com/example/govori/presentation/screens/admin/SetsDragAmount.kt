/*
 * Turns vertical drag on one set into one-position moves of that set within the displayed list.
 * Drag deltas add up in a shared float. Once the total passes the threshold in either direction,
 * moveSet is asked to shift the set by one and the float resets to zero. So a 100-pixel drag with
 * a 90-pixel threshold gives one move and drops the other 10.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import com.example.govori.data.SetEntity

import kotlin.jvm.internal.Ref

internal class SetsDragAmount(
    private val accumulatedDrag: Ref.FloatRef,
    private val scope: PointerInputScope,
    private val orderChanged: Ref.BooleanRef,
    private val set: SetEntity,
    private val actions: AdminScreenActions,
    private val displayedSets: MutableState<List<SetEntity>>
) : (PointerInputChange, androidx.compose.ui.geometry.Offset) -> Unit {

    override fun invoke(change: PointerInputChange, dragAmount: androidx.compose.ui.geometry.Offset) {
        change.consume()
        accumulatedDrag.element += dragAmount.y
        // Each time the vertical drag passes 48dp, the set moves by one position
        val threshold = with(scope) { 48.dp.toPx() }
        when {
            accumulatedDrag.element <= -threshold -> {
                val moved = moveSet(actions, displayedSets, set.id, delta = -1, false)
                // The flag stays true once any step moved, so a later failed step cannot clear it.
                orderChanged.element = orderChanged.element || moved
                accumulatedDrag.element = 0f
            }

            accumulatedDrag.element >= threshold -> {
                val moved = moveSet(actions, displayedSets, set.id, delta = 1, false)
                orderChanged.element = orderChanged.element || moved
                accumulatedDrag.element = 0f
            }
        }
    }
}
