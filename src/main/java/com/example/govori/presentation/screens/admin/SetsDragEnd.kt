/*
 * On drag end, clears the dragging state and reports the displayed set ids in their current order.
 * It does this only when some step moved a set, so a drag without moves sends nothing.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.runtime.MutableState

import com.example.govori.data.SetEntity

import kotlin.jvm.internal.Ref

internal class SetsDragEnd(
    private val orderChanged: Ref.BooleanRef,
    private val actions: AdminScreenActions,
    private val isDragging: MutableState<Boolean>,
    private val displayedSets: MutableState<List<SetEntity>>
) : () -> Unit {
    override fun invoke() {
        isDragging.value = false
        if (orderChanged.element) {
            actions.onReorderSets(displayedSets.value.map { displayed -> displayed.id })
        }
    }
}
