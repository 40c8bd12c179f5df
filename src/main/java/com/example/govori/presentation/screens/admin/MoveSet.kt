/*
 * Reorders the admin sets list in place through a shared state holder. It persists the order only
 * for moves made without a drag.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.runtime.MutableState
import com.example.govori.data.SetEntity

/**
 * Moves the set [fromId] by [delta] places in the displayed list and reports whether it moved
 * (false when the set is not shown or already at that end). A drag saves the order once when it
 * ends; a move by id from the accessibility actions ([useIdFallback]) has no drag end, so it saves
 * the new order at once.
 */
internal fun moveSet(
    actions: AdminScreenActions,
    displayedSets: MutableState<List<SetEntity>>,
    fromId: Int,
    delta: Int,
    useIdFallback: Boolean,
): Boolean {
    val list = displayedSets.value
    val from = list.indexOfFirst { it.id == fromId }
    val to = from + delta
    // An unknown id gives from = -1 and fails here. A move past either end fails the indices
    // check, so the state is left unchanged.
    if (from < 0 || to !in list.indices) return false
    // Removes the set, then inserts it at the target index. For example, [A, B, C] with from 0 and
    // delta 2 becomes [B, C] and then [B, C, A].
    val reordered = list.toMutableList().apply { add(to, removeAt(from)) }
    displayedSets.value = reordered
    if (useIdFallback) actions.onReorderSets(reordered.map { it.id })
    return true
}
