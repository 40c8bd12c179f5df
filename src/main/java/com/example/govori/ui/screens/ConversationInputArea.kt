/*
 * Builds the bottom of a conversation screen: a column padded clear of the navigation bar and
 * keyboard, holding an optional error line and then either a centered read-only notice or the
 * composer capsule. Most parameters pass straight through to DialogueComposerCapsule, some under
 * new names. This function adds only the communicator toggle, the inline-surface flag and the
 * message-action callbacks. Message actions use two MutableState holders shared with the caller:
 * messageActionTarget holds the message whose action menu is pending, and pendingDelete receives a
 * message chosen for deletion instead of passing it to onMessageAction.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.govori.messenger.ConversationBubbleAuthor
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.DialogueArasaacResult
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueCommunicatorSurface
import com.example.govori.messenger.DialogueComposerControls
import com.example.govori.messenger.DialogueDraft
import com.example.govori.messenger.DialogueMessageAction

/**
 * Нижняя область диалога: баннер ошибки или режима только для чтения и [DialogueComposerCapsule].
 * Отступает от навигационной панели и клавиатуры через [WindowInsets].
 */
@Composable
internal fun ConversationInputArea(
    errorMessage: String?,
    readOnly: Boolean,
    controls: DialogueComposerControls,
    composerDraftOutgoing: Boolean,
    composerAvatar: ConversationBubbleAuthor?,
    draft: DialogueDraft,
    onDraftChange: (DialogueDraft) -> Unit,
    groupCards: List<DialogueCard>,
    arasaacResults: List<DialogueArasaacResult>,
    arasaacLoading: Boolean,
    onSearchTokenChange: (String) -> Unit,
    onCreateFromArasaac: (DialogueArasaacResult) -> Unit,
    creatingCard: Boolean,
    historySuggestions: List<ConversationMessage>,
    onApplyHistorySuggestion: (ConversationMessage) -> Unit,
    recording: Boolean,
    dictationParsing: Boolean,
    onToggleRecording: () -> Unit,
    onClearDraft: () -> Unit,
    sending: Boolean,
    validationError: String?,
    onSend: () -> Unit,
    onCommunicatorOpenChange: (Boolean) -> Unit,
    communicatorOpen: Boolean,
    onKeyboardToggle: () -> Unit,
    communicatorSurface: DialogueCommunicatorSurface,
    inlineCommunicator: @Composable () -> Unit,
    onMessageAction: (ConversationMessage, DialogueMessageAction) -> Unit,
    onCancelEditing: () -> Unit,
    messageActionTarget: MutableState<ConversationMessage?>,
    pendingDelete: MutableState<ConversationMessage?>
) {
    // The union takes the larger inset on each side, so with the keyboard open the bottom padding
    // equals the keyboard height rather than keyboard plus navigation bar.
    Column(
        modifier = Modifier.windowInsetsPadding(
            WindowInsets.navigationBars.union(WindowInsets.ime)
        )
    ) {
        // The error line appears above both the read-only notice and the composer, and a null
        // message hides it.
        if (errorMessage != null) {
            Text(
                errorMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("conversationError"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // In read-only mode the notice replaces the whole composer, so no draft, send or
        // message-action controls are shown.
        if (readOnly) {
            Text(
                "В этот диалог нельзя отправлять сообщения.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .testTag("conversationReadOnly"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )
        } else {
            // The lambda is keyed on communicatorOpen so it is rebuilt when the state flips. With
            // open = false it sends true, and after recomposition with open = true it sends false.
            val onToggleCommunicator = remember(onCommunicatorOpenChange, communicatorOpen) {
                { onCommunicatorOpenChange(!communicatorOpen) }
            }
            // Any surface value other than INLINE gives false here.
            val inlineSurface = communicatorSurface == DialogueCommunicatorSurface.INLINE
            // Reading the state during composition makes this function recompose when the target
            // message changes, so messageActionPending stays current.
            val hasTargetMessage = messageActionTarget.value != null
            // The target is read when an action is chosen, not at composition time, so the lambda
            // needs no key on the target's value.
            val onActionSelected = remember(onMessageAction) {
                { action: DialogueMessageAction ->
                    val message = messageActionTarget.value
                    // The target is cleared before dispatch, so the pending menu closes whichever
                    // action was picked. If nothing was targeted, the selection does nothing.
                    messageActionTarget.value = null
                    if (message != null) {
                        // DELETE never reaches onMessageAction here. The message is stored in
                        // pendingDelete for the caller to act on, and every other action is
                        // forwarded at once.
                        if (action == DialogueMessageAction.DELETE) {
                            pendingDelete.value = message
                        } else {
                            onMessageAction(message, action)
                        }
                    }
                }
            }
            // No keys are needed because this only writes the shared state.
            val onActionDismiss = remember {
                { messageActionTarget.value = null }
            }
            // Renamed parameters: recording becomes recordingVoice, validationError becomes
            // sendBlockedMessage, and onKeyboardToggle becomes onKeyboardFocusRequest.
            DialogueComposerCapsule(
                controls = controls,
                draftOutgoing = composerDraftOutgoing,
                authorAvatar = composerAvatar,
                draft = draft,
                onDraftChange = onDraftChange,
                cards = groupCards,
                arasaacResults = arasaacResults,
                arasaacLoading = arasaacLoading,
                onSearchTokenChange = onSearchTokenChange,
                onCreateFromArasaac = onCreateFromArasaac,
                creatingCard = creatingCard,
                historySuggestions = historySuggestions,
                onApplyHistorySuggestion = onApplyHistorySuggestion,
                recordingVoice = recording,
                dictationParsing = dictationParsing,
                onToggleVoiceRecording = onToggleRecording,
                onClearDraft = onClearDraft,
                onSend = onSend,
                sending = sending,
                sendBlockedMessage = validationError,
                onToggleCommunicator = onToggleCommunicator,
                onKeyboardFocusRequest = onKeyboardToggle,
                communicatorInline = inlineSurface,
                communicatorInlinePanel = inlineCommunicator,
                messageActionPending = hasTargetMessage,
                onMessageActionSelected = onActionSelected,
                onMessageActionDismiss = onActionDismiss,
                cancelEditing = onCancelEditing
            )
        }
    }
}
