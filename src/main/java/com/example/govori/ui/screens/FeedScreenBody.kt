/*
 * Lays out the feed's bottom area: an optional error line above the dialogue composer capsule,
 * both padded clear of the navigation bar and the on-screen keyboard. The class holds every value
 * and callback the capsule needs and passes most of them through unchanged. It adds two behaviours
 * of its own: toggling the communicator and routing message actions. Two MutableState holders are
 * shared with other code: messageActionTarget, which a tap handler such as SelectMessageOnTap
 * fills and this body clears, and pendingDelete, which this body fills only for delete actions.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The caller builds this with current values, and nothing in it is remembered across
 * recompositions, so each field reflects the state at construction.
 */
@Suppress("LongParameterList")
private class FeedScreenBody(
  private val errorMessage: String?,
  private val controls: com.example.govori.messenger.DialogueComposerControls,
  private val draft: com.example.govori.messenger.DialogueDraft,
  private val onDraftChange: (com.example.govori.messenger.DialogueDraft) -> Unit,
  private val groupCards: List<com.example.govori.messenger.DialogueCard>,
  private val arasaacResults: List<com.example.govori.messenger.DialogueArasaacResult>,
  private val arasaacLoading: Boolean,
  private val onSearchTokenChange: (String) -> Unit,
  private val onCreateFromArasaac: (com.example.govori.messenger.DialogueArasaacResult) -> Unit,
  private val creatingCard: Boolean,
  private val historySuggestions: List<com.example.govori.messenger.ConversationMessage>,
  private val onApplyHistorySuggestion: (com.example.govori.messenger.ConversationMessage) -> Unit,
  private val recording: Boolean,
  private val dictationParsing: Boolean,
  private val onToggleRecording: () -> Unit,
  private val onClearDraft: () -> Unit,
  private val sending: Boolean,
  private val validationError: String?,
  private val onSend: () -> Unit,
  private val onCommunicatorOpenChange: (Boolean) -> Unit,
  private val communicatorOpen: Boolean,
  private val onKeyboardToggle: () -> Unit,
  private val onMessageAction: (com.example.govori.presentation.feed.FeedMessage, com.example.govori.messenger.DialogueMessageAction) -> Unit,
  private val onCancelEditing: () -> Unit,
  private val messageActionTarget: MutableState<com.example.govori.presentation.feed.FeedMessage?>,
  private val pendingDelete: MutableState<com.example.govori.presentation.feed.FeedMessage?>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
      // The union of both insets pads each side by whichever inset is larger there, so when the
      // keyboard is open the composer sits above it rather than above the navigation bar alone.
      Column(
        modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // When errorMessage is null the error row is absent rather than blank, and the test tag
        // lets UI tests find it.
        errorMessage?.let { message ->
          Text(
            text = message,
            modifier = Modifier
              .fillMaxWidth()
              .padding(horizontal = 16.dp, vertical = 4.dp)
              .testTag("feedError"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
          )
        }

        // Reading the state during composition makes the capsule recompose into or out of action
        // mode whenever a message is selected or cleared.
        val hasMessageAction = messageActionTarget.value != null
        // The communicator callback flips the value captured at composition, so if
        // communicatorOpen is true it sends false. The message-action callback clears the
        // selection before dispatching.
        DialogueComposerCapsule(
          controls = controls,
          draft = draft,
          onDraftChange = onDraftChange,
          groupCards = groupCards,
          arasaacResults = arasaacResults,
          arasaacLoading = arasaacLoading,
          onSearchTokenChange = onSearchTokenChange,
          onCreateFromArasaac = onCreateFromArasaac,
          creatingCard = creatingCard,
          historySuggestions = historySuggestions,
          onApplyHistorySuggestion = onApplyHistorySuggestion,
          recording = recording,
          dictationParsing = dictationParsing,
          onToggleRecording = onToggleRecording,
          onClearDraft = onClearDraft,
          sending = sending,
          validationError = validationError,
          onSend = onSend,
          onOpenCommunicator = { onCommunicatorOpenChange(!communicatorOpen) },
          onKeyboardToggle = onKeyboardToggle,
          communicatorOpen = communicatorOpen,
          extraRow = { ClearButton() },
          actionMode = hasMessageAction,
          onMessageAction = { action ->
            val target = messageActionTarget.value
            messageActionTarget.value = null
            if (target != null) {
              // Deletion is not run directly; the target is parked in pendingDelete instead.
              if (action == com.example.govori.messenger.DialogueMessageAction.DELETE) {
                // Example: with message m selected, choosing DELETE leaves messageActionTarget
                // null and pendingDelete set to m, and onMessageAction is not called.
                pendingDelete.value = target
              } else {
                // Any other action goes straight to the caller with the selected message, and if
                // no message was selected the action is dropped.
                onMessageAction(target, action)
              }
            }
          },
          onDismissActionMode = { messageActionTarget.value = null },
          onCancelEditing = onCancelEditing,
          defaultToKeyboard = true,
        )
      }
    }
}
