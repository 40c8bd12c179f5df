/*
 * Builds conversation messages from each emitted history list and forwards the result downstream.
 */
package com.example.govori.messenger

import com.example.govori.data.CommunicatorHistoryEntity
import kotlinx.coroutines.flow.FlowCollector

internal class MessagesBuildCollector(
    private val downstream: FlowCollector<List<ConversationMessage>>,
) : FlowCollector<List<CommunicatorHistoryEntity>> {
    override suspend fun emit(value: List<CommunicatorHistoryEntity>) {
        // An empty receipts list is passed, so messages come from the histories alone.
        downstream.emit(buildConversationMessages(value, emptyList()))
    }
}
