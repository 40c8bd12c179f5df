/*
 * Acts as a no-argument callback that finds the message quoted by one message, scrolls the list to
 * that quoted message, and marks it as highlighted through shared state.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.example.govori.messenger.ConversationMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Переход к цитируемому сообщению: прокрутка списка к нему и его выделение.
 *
 * @param highlightedKey ключ сообщения, выделенного переходом к цитате.
 */
internal class HighlightQuotedMessageAction(
    private val quotedByKey: Map<Int, ConversationMessage?>,
    private val message: ConversationMessage,
    private val indexByKey: Map<Int, Int>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val highlightedKey: MutableState<Int?>
) : () -> Unit {
    override operator fun invoke() {
        // The lookup stops here both when the key is absent and when it maps to null.
        val quoted = quotedByKey[message.key] ?: return
        val index = indexByKey[quoted.key]
        // If the quoted message has no list index, the list is not scrolled, but the highlight
        // below is still set.
        if (index != null) {
            scope.launch {
                // animateScrollToItem suspends, so it runs in the supplied scope. The highlight is
                // set without waiting for the scroll to finish.
                listState.animateScrollToItem(index)
            }
        }
        highlightedKey.value = quoted.key
    }
}
