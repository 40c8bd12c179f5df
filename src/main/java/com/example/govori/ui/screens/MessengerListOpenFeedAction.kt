/*
 * Captures a conversation row with a feed callback so a no-argument action can pass that row to
 * it.
 */
package com.example.govori.ui.screens

import com.example.govori.messenger.ConversationRow

private class MessengerListOpenFeedAction(
    private val onOpenFeed: (ConversationRow) -> Unit,
    private val conversation: ConversationRow,
) : () -> Unit {

    override fun invoke() {
        onOpenFeed(conversation)
    }

}
