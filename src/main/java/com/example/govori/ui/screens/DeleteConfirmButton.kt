/*
 * Shows the confirm button for a pending message delete. A click clears pendingDelete and then
 * reports DELETE for target through onMessageAction.
 */
package com.example.govori.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.DialogueMessageAction

internal class DeleteConfirmButton(
    private val onMessageAction: (ConversationMessage, DialogueMessageAction) -> Unit,
    private val target: ConversationMessage,
    private val pendingDelete: MutableState<ConversationMessage?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                pendingDelete.value = null
                onMessageAction(target, DialogueMessageAction.DELETE)
            },
            modifier = Modifier.testTag("dialogueDeleteConfirm"),
        ) {
            DeleteConfirmLabel()
        }
    }
}
