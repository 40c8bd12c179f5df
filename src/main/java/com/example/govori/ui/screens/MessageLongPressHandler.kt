/*
 * On long press, flags the following tap to be swallowed and records this message as the target
 * for the message actions.
 */
package com.example.govori.ui.screens

import androidx.compose.runtime.MutableState
import com.example.govori.messenger.ConversationMessage

internal class MessageLongPressHandler(
    private val message: ConversationMessage,
    private val suppressNextTap: MutableState<Boolean>,
    private val messageActionTarget: MutableState<ConversationMessage?>
) : Function0<Unit> {
    override fun invoke() {
        suppressNextTap.value = true
        messageActionTarget.value = message
    }
}
