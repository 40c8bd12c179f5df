package com.example.govori.ui.viewmodels

import com.example.govori.data.SetDao

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emits the unavailable card ID list for the given set ID, or an empty list when it is null.
 */
internal suspend fun FlowCollector<List<Int>>.emitUnavailableCardIdsForSet(
    dao: SetDao,
    setId: Int?,
) {
    // A null set ID yields one empty list, so downstream treats no active set as nothing
    // unavailable.
    emitAll(if (setId != null) dao.getUnavailableCardIdsForSetAsFlow(setId) else flowOf(emptyList()))
}
