/*
 * Forwards a conversation row only for entities flagged as having a virtual interlocutor.
 */
package com.example.govori.messenger

import com.example.govori.data.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector

internal class VirtualInterlocutorRowCollector(
    private val downstream: FlowCollector<ConversationRow?>,
) : FlowCollector<ConversationEntity?> {
    // Conversations without a virtual interlocutor are emitted as null.
    override suspend fun emit(value: ConversationEntity?) {
        // A null entity short-circuits here too, so downstream still receives null instead of the
        // emission being skipped.
        val row = value
            ?.takeIf { it.virtualInterlocutor }
            ?.toRow()
        downstream.emit(row)
    }
}
