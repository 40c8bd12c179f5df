/*
 * Turns a list index into the key the supplied function computes for the message at that position.
 */
package com.example.govori.ui.screens

import com.example.govori.messenger.ConversationMessage

class ItemKeyLambda(
    private val key: Function1<ConversationMessage, Any>,
    private val items: List<ConversationMessage>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
