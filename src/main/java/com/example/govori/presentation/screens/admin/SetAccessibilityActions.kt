/*
 * Builds the custom accessibility actions for the set at setIndex and assigns them to the
 * semantics receiver. Move up is offered only when the set is not first, and move down only when
 * it is not last. Each action delegates to MoveSetUpAction or MoveSetDownAction, which share the
 * same displayedSets state. The list is rebuilt on every call, so it uses the list length at that
 * moment.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions

import com.example.govori.data.SetEntity

internal class SetAccessibilityActions(
    private val setIndex: Int,
    private val set: SetEntity,
    private val actions: AdminScreenActions,
    private val displayedSets: MutableState<List<SetEntity>>
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(
        semantics: SemanticsPropertyReceiver
    ) {
        val list = mutableListOf<CustomAccessibilityAction>()
        if (setIndex > 0) {
            list.add(
                CustomAccessibilityAction(
                    label = "Переместить вверх",
                    action = MoveSetUpAction(
                        set = set,
                        actions = actions,
                        displayedSets = displayedSets
                    )
                )
            )
        }
        // The bound is read from the current list, so with one set (lastIndex 0) index 0 gets
        // neither action, and with three sets index 1 gets both.
        if (setIndex < displayedSets.value.lastIndex) {
            list.add(
                CustomAccessibilityAction(
                    label = "Переместить вниз",
                    action = MoveSetDownAction(
                        set = set,
                        actions = actions,
                        displayedSets = displayedSets
                    )
                )
            )
        }
        semantics.customActions = list
    }
}
