/*
 * Zero-argument action that moves the given set one position later in displayedSets by calling
 * moveSet with delta 1 and the id fallback on. It returns moveSet's Boolean result, as a custom
 * accessibility action expects.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.runtime.MutableState

import com.example.govori.data.SetEntity

internal class MoveSetDownAction(
    private val set: SetEntity,
    private val actions: AdminScreenActions,
    private val displayedSets: MutableState<List<SetEntity>>
) : () -> Boolean {
    override fun invoke(): Boolean =
        moveSet(
            actions = actions,
            displayedSets = displayedSets,
            fromId = set.id,
            delta = 1,
            useIdFallback = true
        )
}
