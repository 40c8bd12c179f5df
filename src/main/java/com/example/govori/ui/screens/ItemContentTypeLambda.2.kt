/*
 * Turns a list index into the content type of the message at that index; out-of-range indices
 * throw.
 */
package com.example.govori.ui.screens

import com.example.govori.messenger.ConversationMessage

class ItemContentTypeLambda(
    private val contentType: (ConversationMessage) -> Any?,
    private val items: List<ConversationMessage>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
