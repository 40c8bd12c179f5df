package com.example.govori.viewmodel

import com.example.govori.messenger.ConversationMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onStart

/**
 * Streams one conversation's mapped messages, starting with null until they load; the key is
 * group id, then conversation id.
 */
internal suspend fun MainViewModel.emitConversationMessages(
    collector: FlowCollector<List<ConversationMessage>?>,
    selectedThreadKey: Pair<Int, Int>
) {
    val (groupId, conversationId) = selectedThreadKey
    val messages: Flow<List<ConversationMessage>?> = MainViewModelConversationMessagesMap(
        messengerConversationRepository.observeMessages(groupId, conversationId)
    )
    collector.emitAll(messages.onStart { MainViewModelConversationMessages4Collector()(this) })
}
