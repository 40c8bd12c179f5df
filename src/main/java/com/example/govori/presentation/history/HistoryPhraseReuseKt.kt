/*
 * Picks the most recently updated record that is LLM-generated or manually edited and has
 * non-blank text. Ties go to the higher id, and the result is null if nothing qualifies.
 */
package com.example.govori.presentation.history

import com.example.govori.data.CommunicatorHistoryEntity

fun selectReusableHistoryPhrase(
    records: List<CommunicatorHistoryEntity>
): CommunicatorHistoryEntity? = records
    .asSequence()
    .filter { it.isLlmGenerated || it.isManuallyEdited }
    .filter { it.text.isNotBlank() }
    .sortedWith(
        compareByDescending<CommunicatorHistoryEntity> { it.updatedAt }
            .thenByDescending { it.id }
    )
    .firstOrNull()
