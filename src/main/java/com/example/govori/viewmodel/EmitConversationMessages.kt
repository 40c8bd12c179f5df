package com.example.govori.viewmodel

import com.example.govori.messenger.ConversationMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onStart

/**
 * Streams one thread's mapped messages; the key is peer profile id, then anchor card id.
 */
private suspend fun MainViewModel.emitConversationMessages(
    collector: FlowCollector<List<ConversationMessage>>,
    selectedThreadKey: Pair<Int, Int>
) {
    val (peerProfileId, anchorCardId) = selectedThreadKey
    collector.emitAll(
        messengerConversationRepository
            .observeMessages(peerProfileId, anchorCardId)
            .conversationMessagesMapped()
            .onStart { conversationMessagesOnStart() }
    )
}
