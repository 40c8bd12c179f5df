package com.example.govori.messenger

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.govori.presentation.feed.FeedMessage
import com.example.govori.ui.screens.DialogueComposerCapsule

/**
 * The feed's composer: the send error above a [DialogueComposerCapsule] for the user's own feed,
 * clear of the navigation bar and the keyboard. Earlier phrases matching the draft
 * ([conversation], shown while [conversationVisible]) are offered as answers; a message held in
 * the feed ([selectedMessage]) turns the capsule into that message's actions.
 */
@Suppress("LongParameterList")
@Composable
fun DialogueComposer(
    errorMessage: String?,
    controls: DialogueComposerControls,
    draft: DialogueDraft,
    onDraftChange: (DialogueDraft) -> Unit,
    cards: List<DialogueCard>,
    arasaacResults: List<DialogueArasaacResult>,
    arasaacLoading: Boolean,
    onSearchArasaac: (String) -> Unit,
    onCreateArasaacCard: (DialogueArasaacResult) -> Unit,
    conversationVisible: Boolean,
    conversation: List<ConversationMessage>,
    onAnswer: (ConversationMessage) -> Unit,
    recording: Boolean,
    dictationAvailable: Boolean,
    onStartRecording: () -> Unit,
    @Suppress("UNUSED_PARAMETER") onCancelRecording: () -> Unit,
    sending: Boolean,
    statusMessage: String?,
    onSend: () -> Unit,
    onCommunicatorOpenChange: (Boolean) -> Unit,
    communicatorOpen: Boolean,
    onErrorDismiss: () -> Unit,
    onMessageAction: (FeedMessage, DialogueMessageAction) -> Unit,
    onBackspace: () -> Unit,
    selectedMessage: FeedMessage?,
    onDismissMessageActions: () -> Unit,
    onClearDraft: () -> Unit = onBackspace,
    onToggleComposer: () -> Unit = {},
    creatingCard: Boolean = false,
    dictationParsing: Boolean = false,
) {
    Column(
        modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime)),
    ) {
        // A tap on the error dismisses it.
        errorMessage?.let { message ->
            Text(
                text = message,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onErrorDismiss)
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("feedError"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        DialogueComposerCapsule(
            // Without dictation the microphone is left out of the controls.
            controls = if (dictationAvailable) {
                controls
            } else {
                controls.copy(visibleChannels = controls.visibleChannels - DialogueInputChannel.VOICE)
            },
            draft = draft,
            onDraftChange = onDraftChange,
            cards = cards,
            arasaacResults = arasaacResults,
            arasaacLoading = arasaacLoading,
            onSearchTokenChange = onSearchArasaac,
            onCreateFromArasaac = onCreateArasaacCard,
            creatingCard = creatingCard,
            historySuggestions = if (conversationVisible) conversation else emptyList(),
            onApplyHistorySuggestion = onAnswer,
            recordingVoice = recording,
            dictationParsing = dictationParsing,
            onToggleVoiceRecording = onStartRecording,
            onClearDraft = onBackspace,
            onSend = onSend,
            sending = sending,
            sendBlockedMessage = statusMessage,
            onToggleCommunicator = { onCommunicatorOpenChange(!communicatorOpen) },
            onKeyboardFocusRequest = onToggleComposer,
            // The feed shows the communicator as its own slide-up panel, never inside the capsule.
            communicatorInline = false,
            communicatorInlinePanel = {},
            messageActionPending = selectedMessage != null,
            onMessageActionSelected = { action -> selectedMessage?.let { onMessageAction(it, action) } },
            onMessageActionDismiss = onDismissMessageActions,
            cancelEditing = onClearDraft,
            selfFeed = true,
        )
    }
}
