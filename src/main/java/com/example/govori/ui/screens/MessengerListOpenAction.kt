/*
 * Binds one conversation row to an open callback, producing a no-argument action that calls it
 * with that row.
 */
package com.example.govori.ui.screens

import com.example.govori.messenger.ConversationRow

private class MessengerListOpenAction(
    private val open: (ConversationRow) -> Unit,
    private val conversation: ConversationRow,
) : () -> Unit {

    override fun invoke() {
        open(conversation)
    }

}
