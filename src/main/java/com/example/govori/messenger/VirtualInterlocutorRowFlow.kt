/*
 * Wraps a nullable entity flow so that collecting it yields rows only for virtual-interlocutor
 * conversations and null for everything else.
 */
package com.example.govori.messenger

import com.example.govori.data.ConversationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VirtualInterlocutorRowFlow(
    private val source: Flow<ConversationEntity?>,
) : Flow<ConversationRow?> {
    override suspend fun collect(collector: FlowCollector<ConversationRow?>) {
        source.collect(VirtualInterlocutorRowCollector(collector))
    }
}
