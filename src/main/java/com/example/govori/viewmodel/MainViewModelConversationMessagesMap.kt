/*
 * Wraps a flow of message lists; collecting it collects the source flow and passes each list on
 * unchanged.
 */
package com.example.govori.viewmodel

import com.example.govori.messenger.ConversationMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MainViewModelConversationMessagesMap(
    private val receiver: Flow<List<ConversationMessage>>
) : Flow<List<ConversationMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ConversationMessage>>) {
        // Each call collects the receiver anew, so no state is shared between collectors.
        receiver.collect(MainViewModelConversationMessagesMapCollector<List<ConversationMessage>>(collector))
    }
}
