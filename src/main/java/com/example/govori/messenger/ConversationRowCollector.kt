/*
 * Maps each nullable conversation entity to a row and forwards it downstream, passing null
 * straight through as null.
 */
package com.example.govori.messenger

import com.example.govori.data.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationRowCollector(
    private val downstream: FlowCollector<ConversationRow?>,
) : FlowCollector<ConversationEntity?> {
    override suspend fun emit(value: ConversationEntity?) {
        downstream.emit(value?.toRow())
    }
}
