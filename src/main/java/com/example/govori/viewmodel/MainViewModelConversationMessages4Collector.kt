package com.example.govori.viewmodel

import com.example.govori.messenger.ConversationMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits a single null value into the given collector.
 */
internal class MainViewModelConversationMessages4Collector : suspend (FlowCollector<List<ConversationMessage>?>) -> Unit {
    override suspend operator fun invoke(collector: FlowCollector<List<ConversationMessage>?>) {
        // A null is emitted before any list arrives, so collectors can tell "not loaded yet" apart
        // from an empty conversation.
        collector.emit(null)
    }
}
