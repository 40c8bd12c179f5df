/*
 * Presents a history-list flow as a flow of built messages; each collect subscribes to the source
 * and builds messages for every emitted list.
 */
package com.example.govori.messenger

import com.example.govori.data.CommunicatorHistoryEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MessagesBuildFlow(
    private val source: Flow<List<CommunicatorHistoryEntity>>,
) : Flow<List<ConversationMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ConversationMessage>>) {
        source.collect(MessagesBuildCollector(collector))
    }
}
