/*
 * Forwards the repository's observation of one conversation into the collector. The selected key
 * is unpacked with group id first and conversation id second, and that order must match the order
 * observeConversation takes them in.
 */
package com.example.govori.viewmodel

import com.example.govori.messenger.ConversationRow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun MainViewModel.emitConversationObservation(
    collector: FlowCollector<ConversationRow?>,
    selectedThreadKey: Pair<Int, Int>
) {
    val (groupId, conversationId) = selectedThreadKey
    collector.emitAll(messengerConversationRepository.observeConversation(groupId, conversationId))
}
