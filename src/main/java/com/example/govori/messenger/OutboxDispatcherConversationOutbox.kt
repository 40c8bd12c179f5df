/*
 * Adapts OutboxDispatcher to ConversationOutbox by passing history-sync requests for a local
 * history id straight through.
 */
package com.example.govori.messenger

import com.example.govori.outbox.OutboxDispatcher

class OutboxDispatcherConversationOutbox(
    private val outbox: OutboxDispatcher,
) : ConversationOutbox {
    override suspend fun enqueueHistorySync(localHistoryId: Int) {
        outbox.enqueueHistorySync(localHistoryId)
    }
}
