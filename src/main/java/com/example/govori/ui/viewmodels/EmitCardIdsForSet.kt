package com.example.govori.ui.viewmodels

import com.example.govori.data.SetDao

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emits the card ID list for the given set ID, or an empty list when it is null. Used to switch
 * card ID sources when the active set changes.
 */
internal suspend fun FlowCollector<List<Int>>.emitCardIdsForSet(
    dao: SetDao,
    setId: Int?,
) {
    // emitAll keeps collecting the DAO flow until cancelled, so callers switching sets must cancel
    // the previous collection.
    emitAll(if (setId != null) dao.observeCardIdsForSet(setId) else flowOf(emptyList()))
}
