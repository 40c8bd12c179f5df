/*
 * Sorts history newest first, with higher id winning on equal timestamps. The two phrase filters
 * then keep only one record per phraseKey.
 */
package com.example.govori.presentation.history

import com.example.govori.data.CommunicatorHistoryEntity

fun filterCommunicatorHistory(
    history: List<CommunicatorHistoryEntity>,
    filter: CommunicatorHistoryFilter
): List<CommunicatorHistoryEntity> {
    val newestFirst = history.sortedWith(
        compareByDescending<CommunicatorHistoryEntity> { it.createdAt }
            .thenByDescending { it.id }
    )
    return when (filter) {
        CommunicatorHistoryFilter.ALL -> newestFirst
        // A phrase counts as moderated if it was LLM-generated or manually edited. distinctBy
        // keeps the first record per key, which is the newest one.
        CommunicatorHistoryFilter.MODERATED -> newestFirst
            .asSequence()
            .filter { it.isPhrase && (it.isLlmGenerated || it.isManuallyEdited) }
            .distinctBy(::phraseKey)
            .toList()
        CommunicatorHistoryFilter.UNMODERATED -> newestFirst
            .asSequence()
            .filter { it.isPhrase && !it.isLlmGenerated && !it.isManuallyEdited }
            .distinctBy(::phraseKey)
            .toList()
    }
}

/**
 * Records without card ids never merge, since each falls back to a key built from its own id.
 */
private fun phraseKey(entity: CommunicatorHistoryEntity): String =
    entity.cardIdsCsv
        .takeIf { it.isNotBlank() }
        ?: "history:${entity.id}"
