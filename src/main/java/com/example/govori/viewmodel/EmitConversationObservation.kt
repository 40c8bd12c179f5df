package com.example.govori.viewmodel

import com.example.govori.messenger.ConversationMessage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Same thread key order as emitConversationMessages, but emits repository results unmapped.
 */
private suspend fun MainViewModel.emitConversationObservation(
    collector: FlowCollector<List<ConversationMessage>>,
    selectedThreadKey: Pair<Int, Int>
) {
    val (peerProfileId, anchorCardId) = selectedThreadKey
    collector.emitAll(messengerConversationRepository.observeConversation(peerProfileId, anchorCardId))
}
