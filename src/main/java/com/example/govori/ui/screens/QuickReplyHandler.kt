/*
 * Binds one message to the quick-reply callback, so a chosen reply is passed on together with the
 * message it answers.
 */
package com.example.govori.ui.screens

import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.DialogueQuickReply

internal class QuickReplyHandler(
    private val onApplyQuickReply: (
        DialogueQuickReply,
        ConversationMessage
    ) -> Unit,
    private val message: ConversationMessage
) : Function1<DialogueQuickReply, Unit> {
    override fun invoke(reply: DialogueQuickReply) {
        onApplyQuickReply(reply, message)
    }
}
