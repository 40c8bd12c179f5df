/*
 * Presents an entity flow as a row flow: each collect subscribes to the source again and converts
 * every value through ConversationRowCollector.
 */
package com.example.govori.messenger

import com.example.govori.data.ConversationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConversationRowFlow(
    private val source: Flow<ConversationEntity?>,
) : Flow<ConversationRow?> {
    override suspend fun collect(collector: FlowCollector<ConversationRow?>) {
        source.collect(ConversationRowCollector(collector))
    }
}
