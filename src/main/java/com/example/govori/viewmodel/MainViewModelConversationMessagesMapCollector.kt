/*
 * Pass-through collector that hands each emitted message list, unchanged, to the wrapped
 * downstream collector.
 */
package com.example.govori.viewmodel

import com.example.govori.messenger.ConversationMessage
import kotlinx.coroutines.flow.FlowCollector

class MainViewModelConversationMessagesMapCollector<T>(
    private val collector: FlowCollector<List<ConversationMessage>>
) : FlowCollector<List<ConversationMessage>> {
    override suspend fun emit(value: List<ConversationMessage>) {
        // Suspends until downstream has handled the list.
        collector.emit(value)
    }
}
