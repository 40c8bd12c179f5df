/*
 * Builds the dialogue input area from one DialogueDraft passed in by the caller. Every edit, tap
 * on a card, reply chip or search tile builds a new draft through the draft's helpers and hands it
 * to onDraftChange. Nothing here stores the draft, so the caller must pass the result back as
 * draft. The entry point shows either the message-action chips or the composer body. The body
 * stacks, in order, the editing banner, inline communicator panel, draft cards, quick replies,
 * history suggestions, card search, block message and input row. The word under the caret is
 * computed once in the body and feeds both the searches and the input row.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.example.govori.R
import com.example.govori.messenger.ConversationBubbleAuthor
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.DialogueArasaacResult
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueComposerControls
import com.example.govori.messenger.DialogueDraft
import com.example.govori.messenger.DialogueMessageAction
import com.example.govori.messenger.DialogueTileKind
import com.example.govori.messenger.canClear
import com.example.govori.messenger.dialogueActiveToken
import com.example.govori.messenger.dialogueComposerAcceptsTextEdit
import com.example.govori.messenger.dialogueComposerPlaceholder
import com.example.govori.messenger.dialogueTileKind
import com.example.govori.messenger.searchDialogueGroupCards
import com.example.govori.messenger.withActiveCard
import com.example.govori.messenger.withCaret
import com.example.govori.messenger.withFocus
import com.example.govori.messenger.withFocusedCard
import com.example.govori.messenger.withFocusedText
import com.example.govori.messenger.withNewQuickReply
import com.example.govori.messenger.withText
import com.example.govori.messenger.withoutFocusedCard
import com.example.govori.messenger.withoutQuickReply
import com.example.govori.ui.composables.UserAvatar
import com.example.govori.utils.Strings

/**
 * These are tile sizes in dp for the cards already in the draft and for search results. The search
 * tile's column is exactly as wide as its picture, so long labels are cut with an ellipsis.
 */
private const val DRAFT_TILE_DP = 48
private const val SEARCH_TILE_DP = 56
/**
 * The inline communicator panel gets a fixed height, so it does not grow with its own content and
 * push the input row away.
 */
private const val INLINE_PANEL_HEIGHT_DP = 280

/**
 * The dialogue composer: the draft (text, cards, quick replies), card search in the group and in
 * ARASAAC for the word under the caret, history suggestions, dictation, the communicator toggle,
 * send; while a message is targeted it shows that message's actions instead.
 */
@Composable
internal fun DialogueComposerCapsule(
    controls: DialogueComposerControls,
    draftOutgoing: Boolean = true,
    authorAvatar: ConversationBubbleAuthor? = null,
    draft: DialogueDraft,
    onDraftChange: (DialogueDraft) -> Unit,
    cards: List<DialogueCard>,
    arasaacResults: List<DialogueArasaacResult>,
    arasaacLoading: Boolean,
    onSearchTokenChange: (String) -> Unit,
    onCreateFromArasaac: (DialogueArasaacResult) -> Unit,
    creatingCard: Boolean,
    historySuggestions: List<ConversationMessage>,
    onApplyHistorySuggestion: (ConversationMessage) -> Unit,
    recordingVoice: Boolean,
    dictationParsing: Boolean,
    onToggleVoiceRecording: () -> Unit,
    onClearDraft: () -> Unit,
    onSend: () -> Unit,
    sending: Boolean,
    sendBlockedMessage: String?,
    onToggleCommunicator: () -> Unit,
    onKeyboardFocusRequest: () -> Unit,
    communicatorInline: Boolean,
    communicatorInlinePanel: @Composable () -> Unit,
    messageActionPending: Boolean,
    onMessageActionSelected: (DialogueMessageAction) -> Unit,
    onMessageActionDismiss: () -> Unit,
    cancelEditing: () -> Unit,
    selfFeed: Boolean = false,
) {
    // Nothing to compose (no sender, or posting is off) and no message targeted: no capsule.
    if (!controls.visible && !messageActionPending) return
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("dialogueComposer"),
        tonalElevation = 3.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A targeted message replaces the whole composer body. The draft is then neither shown
            // nor changed here until the actions are dismissed.
            if (messageActionPending) {
                MessageActionsRow(onMessageActionSelected, onMessageActionDismiss)
            } else {
                // Arguments are passed by position, so their order must match ComposerBody's
                // parameter list exactly. A new parameter has to be added in both places, in the
                // same slot.
                ComposerBody(
                    controls, draftOutgoing, authorAvatar, draft, onDraftChange, cards, arasaacResults,
                    arasaacLoading, onSearchTokenChange, onCreateFromArasaac, creatingCard,
                    historySuggestions, onApplyHistorySuggestion, recordingVoice, dictationParsing,
                    onToggleVoiceRecording, onClearDraft, onSend, sending, sendBlockedMessage,
                    onToggleCommunicator, onKeyboardFocusRequest, communicatorInline,
                    communicatorInlinePanel, cancelEditing, selfFeed,
                )
            }
        }
    }
}

/**
 * Shows one chip for every DialogueMessageAction in a scrollable row that takes all the width left
 * of the close button. A chip reports its action, and the close button reports a dismissal.
 */
@Composable
private fun MessageActionsRow(
    onMessageActionSelected: (DialogueMessageAction) -> Unit,
    onMessageActionDismiss: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().testTag("dialogueMessageActions"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Entries follow the enum's declaration order, so reordering the enum reorders the
            // chips. The test tags use the enum constant names.
            DialogueMessageAction.entries.forEach { action ->
                AssistChip(
                    onClick = { onMessageActionSelected(action) },
                    label = { Text(messageActionLabel(action)) },
                    modifier = Modifier.testTag("dialogueMessageAction_${action.name}"),
                )
            }
        }
        IconButton(
            onClick = onMessageActionDismiss,
            modifier = Modifier.testTag("dialogueMessageActionsDismiss"),
        ) { Icon(Icons.Default.Close, contentDescription = stringResource(Strings.Actions.cancel)) }
    }
}

@Composable
private fun messageActionLabel(action: DialogueMessageAction): String = when (action) {
    DialogueMessageAction.PLAY -> stringResource(R.string.play_message)
    DialogueMessageAction.REPEAT -> stringResource(R.string.send_again)
    DialogueMessageAction.COPY -> "Копировать"
    DialogueMessageAction.EDIT -> stringResource(R.string.edit)
    DialogueMessageAction.DELETE -> stringResource(Strings.Actions.delete)
}

/**
 * Lays out the composer sections from top to bottom. Each optional section is skipped when it has
 * nothing to show, and only the card search rows and the input row depend on the caret token
 * computed below.
 */
@Suppress("LongParameterList")
@Composable
private fun ComposerBody(
    controls: DialogueComposerControls,
    draftOutgoing: Boolean,
    authorAvatar: ConversationBubbleAuthor?,
    draft: DialogueDraft,
    onDraftChange: (DialogueDraft) -> Unit,
    cards: List<DialogueCard>,
    arasaacResults: List<DialogueArasaacResult>,
    arasaacLoading: Boolean,
    onSearchTokenChange: (String) -> Unit,
    onCreateFromArasaac: (DialogueArasaacResult) -> Unit,
    creatingCard: Boolean,
    historySuggestions: List<ConversationMessage>,
    onApplyHistorySuggestion: (ConversationMessage) -> Unit,
    recordingVoice: Boolean,
    dictationParsing: Boolean,
    onToggleVoiceRecording: () -> Unit,
    onClearDraft: () -> Unit,
    onSend: () -> Unit,
    sending: Boolean,
    sendBlockedMessage: String?,
    onToggleCommunicator: () -> Unit,
    onKeyboardFocusRequest: () -> Unit,
    communicatorInline: Boolean,
    communicatorInlinePanel: @Composable () -> Unit,
    cancelEditing: () -> Unit,
    selfFeed: Boolean,
) {
    // A non-null editingHistoryId means the draft is editing an already sent message. The banner's
    // cancel button calls cancelEditing and does not clear the draft itself.
    if (draft.editingHistoryId != null) {
        Row(
            modifier = Modifier.fillMaxWidth().testTag("dialogueComposerEditing"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(
                "Редактирование сообщения",
                modifier = Modifier.padding(start = 8.dp).weight(1f),
                style = MaterialTheme.typography.labelLarge,
            )
            TextButton(
                onClick = cancelEditing,
                modifier = Modifier.testTag("dialogueComposerCancelEditing"),
            ) { Text(stringResource(Strings.Actions.cancel)) }
        }
    }

    // The communicator panel is drawn inside the composer above the draft, and its content is
    // supplied by the caller.
    if (communicatorInline) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(INLINE_PANEL_HEIGHT_DP.dp)
                .testTag("dialogueComposerInlinePanel"),
        ) { communicatorInlinePanel() }
    }

    DraftCardsRow(draft, onDraftChange)
    // Only when controls.companionTools is true can quick replies be added or removed. Otherwise
    // the row just lists the existing ones, or is hidden when there are none.
    QuickRepliesRow(draft, onDraftChange, controls.companionTools)

    // Each suggestion chip is tagged by its message key and shows one line of the message's
    // display text. Tapping a chip hands the whole message to the caller.
    if (historySuggestions.isNotEmpty()) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            historySuggestions.forEach { message ->
                SuggestionChip(
                    onClick = { onApplyHistorySuggestion(message) },
                    label = { Text(message.displayText, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    modifier = Modifier.testTag("dialogueHistorySuggestion_${message.key}"),
                )
            }
        }
    }

    // The word under the caret (of the focused reply, when one is focused) drives both searches.
    val fieldText = draft.focusedText
    // With no focused reply, the stored caret is clamped into the text because it can lie past the
    // end after the text is replaced. For example, text "cat" with caret 7 gives 3. A focused
    // reply keeps no caret of its own, so the end of its text is used.
    val caret = if (draft.focusedReply == null) draft.caret.coerceIn(0, fieldText.length) else fieldText.length
    // When there is no token under the caret, an empty string is used, and it is reported like any
    // other token.
    val token = dialogueActiveToken(fieldText, caret)?.text.orEmpty()
    // Keyed on the token, the callback runs once per distinct word, not on keystrokes that leave
    // the word under the caret unchanged.
    LaunchedEffect(token) { onSearchTokenChange(token) }
    // The group search reruns only when the cards or the token change.
    val groupMatches = remember(cards, token) { searchDialogueGroupCards(cards, token) }
    // The search row appears while there are group matches or ARASAAC results, or while ARASAAC is
    // still loading.
    if (groupMatches.isNotEmpty() || arasaacResults.isNotEmpty() || arasaacLoading) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .testTag("dialogueCardSearch"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            groupMatches.forEach { card ->
                SearchTile(
                    label = card.name,
                    image = card.image,
                    modifier = Modifier.testTag("dialogueGroupCard_${card.cardId}"),
                ) {
                    // The key joins the card id with the focused card count, so picking the same
                    // card twice gives two keys. For example, card 7 picked into a draft holding
                    // two cards gets search-7-2.
                    onDraftChange(
                        draft.withFocusedCard(card.copy(key = "search-${card.cardId}-${draft.focusedCards.size}")),
                    )
                }
            }
            // ARASAAC tiles stop taking taps while creatingCard is true, so no second creation is
            // started from this row during one.
            arasaacResults.forEach { result ->
                SearchTile(
                    label = result.label,
                    image = result.imageUrl,
                    enabled = !creatingCard,
                    modifier = Modifier.testTag("dialogueArasaac_${result.id}"),
                ) { onCreateFromArasaac(result) }
            }
            // A single spinner covers both an ARASAAC search in progress and a card being created
            // from a result.
            if (arasaacLoading || creatingCard) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp).testTag("dialogueCardSearchLoading"))
            }
        }
    }

    // The block message is shown above the input, and InputRow also treats its presence as a
    // reason to disable send.
    if (sendBlockedMessage != null) {
        Text(
            sendBlockedMessage,
            modifier = Modifier.fillMaxWidth().testTag("dialogueComposerBlocked"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Positional arguments again, so the order must match InputRow's parameters. fieldText and
    // caret are the values computed above, not the raw draft fields.
    InputRow(
        controls, draftOutgoing, authorAvatar, draft, onDraftChange, fieldText, caret, recordingVoice,
        dictationParsing, onToggleVoiceRecording, onClearDraft, onSend, sending, sendBlockedMessage,
        onToggleCommunicator, onKeyboardFocusRequest, selfFeed,
    )
}

/**
 * Draws the input line: an optional author avatar and cards toggle, then a text field, a cards
 * button or a spacer, then the keyboard, mic, clear and send buttons. Only send is always present.
 */
@Suppress("LongParameterList")
@Composable
private fun InputRow(
    controls: DialogueComposerControls,
    draftOutgoing: Boolean,
    authorAvatar: ConversationBubbleAuthor?,
    draft: DialogueDraft,
    onDraftChange: (DialogueDraft) -> Unit,
    fieldText: String,
    caret: Int,
    recordingVoice: Boolean,
    dictationParsing: Boolean,
    onToggleVoiceRecording: () -> Unit,
    onClearDraft: () -> Unit,
    onSend: () -> Unit,
    sending: Boolean,
    sendBlockedMessage: String?,
    onToggleCommunicator: () -> Unit,
    onKeyboardFocusRequest: () -> Unit,
    selfFeed: Boolean,
) {
    val focusRequester = remember { FocusRequester() }
    // Set by the keyboard button, so the field takes focus once it appears.
    var focusWhenShown by remember { mutableStateOf(false) }
    // The field may not exist yet when the keyboard button is tapped. This effect runs when
    // controls.editor changes and requests focus once the editor is shown and the flag is set,
    // clearing the flag first so it fires only once.
    LaunchedEffect(controls.editor) {
        if (controls.editor && focusWhenShown) {
            focusWhenShown = false
            focusRequester.requestFocus()
        }
    }
    // The local value keeps the IME's composing range while the draft holds the same text; a
    // text changed from outside (a pick, dictation, clearing) replaces it.
    var field by remember { mutableStateOf(TextFieldValue(fieldText, TextRange(caret))) }
    // While typing, field and the draft text match, so the field keeps its selection and IME
    // composing range. When dictation or a pick replaces fieldText, shown is rebuilt from the
    // draft, with the caret taken from the draft.
    val shown = if (field.text == fieldText) field else TextFieldValue(fieldText, TextRange(caret))
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A draft written for another participant shows whose it is.
        if (!draftOutgoing && authorAvatar != null) {
            UserAvatar(
                authorAvatar.name,
                authorAvatar.photoUrl,
                32,
                Modifier.padding(end = 4.dp),
                testTag = "dialogueComposerAuthor",
            )
        }
        // The cards icon and the cards call-to-action below both call onToggleCommunicator.
        if (controls.cardsButton) {
            IconButton(
                onClick = onToggleCommunicator,
                modifier = Modifier.testTag("dialogueComposerCards"),
            ) { Icon(Icons.Filled.ViewModule, contentDescription = "Карточки") }
        }
        when {
            controls.editor -> OutlinedTextField(
                value = shown,
                onValueChange = { value ->
                    field = value
                    when {
                        // A changed text is forwarded only when the text is editable and
                        // dialogueComposerAcceptsTextEdit approves it. Otherwise the draft keeps
                        // its text, and because field no longer matches it, the next composition
                        // shows the draft's text again.
                        value.text != fieldText -> if (
                            controls.textEditable && dialogueComposerAcceptsTextEdit(controls.editor, value.text)
                        ) {
                            // In the main text the new caret is stored along with the text. A
                            // focused reply stores only its text.
                            onDraftChange(
                                if (draft.focusedReply == null) draft.withText(value.text, value.selection.start)
                                else draft.withFocusedText(value.text),
                            )
                        }
                        // A pure caret move in the main text updates the draft's caret, which
                        // moves the search token. Caret moves inside a focused reply are not
                        // stored.
                        draft.focusedReply == null && value.selection.start != caret ->
                            onDraftChange(draft.withCaret(value.selection.start))
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .testTag("dialogueComposerInput"),
                readOnly = !controls.textEditable,
                placeholder = { Text(dialogueComposerPlaceholder(controls.isUser, selfFeed)) },
                maxLines = 4,
            )
            // When there is no text editor, a wide cards button takes the field's place. With
            // neither option, a spacer keeps the following buttons at the end of the row.
            controls.cardsCta -> Button(
                onClick = onToggleCommunicator,
                modifier = Modifier.weight(1f).testTag("dialogueComposerCardsCta"),
            ) {
                Icon(Icons.Filled.ViewModule, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Карточки")
            }
            else -> Spacer(Modifier.weight(1f))
        }
        if (controls.keyboardButton) {
            // When the editor is already shown, the flag stays false and focusing is left to
            // onKeyboardFocusRequest. Otherwise the effect above focuses the field once the editor
            // appears.
            IconButton(
                onClick = {
                    focusWhenShown = !controls.editor
                    onKeyboardFocusRequest()
                },
                modifier = Modifier.testTag("dialogueComposerKeyboard"),
            ) { Icon(Icons.Filled.Keyboard, contentDescription = "Клавиатура") }
        }
        // A running recording keeps its button even once text arrives, so it can be stopped.
        if (controls.mic || recordingVoice) {
            // The button is disabled while dictation is being parsed. Its icon is a spinner while
            // parsing, a stop icon while recording, and the mic otherwise.
            IconButton(
                onClick = onToggleVoiceRecording,
                enabled = !dictationParsing,
                modifier = Modifier.testTag("dialogueComposerMic"),
            ) {
                if (dictationParsing) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp))
                } else if (recordingVoice) {
                    Icon(Icons.Filled.Stop, contentDescription = "Остановить запись", tint = MaterialTheme.colorScheme.error)
                } else {
                    Icon(Icons.Filled.Mic, contentDescription = "Диктовка")
                }
            }
        }
        // The draft itself decides through canClear whether the clear button appears; clearing is
        // done by the caller.
        if (draft.canClear()) {
            IconButton(
                onClick = onClearDraft,
                modifier = Modifier.testTag("dialogueComposerClear"),
            ) { Icon(Icons.Default.Close, contentDescription = "Очистить") }
        }
        // Sending needs no send in flight, no block message, and either some content or the
        // question flag. So a question draft with no text or cards can still be sent.
        val canSend = !sending && sendBlockedMessage == null && (!draft.isEmpty || draft.question)
        IconButton(
            onClick = onSend,
            enabled = canSend,
            modifier = Modifier.testTag("dialogueComposerSend"),
        ) {
            // While a send runs, the button shows a spinner and is also disabled by canSend.
            if (sending) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp))
            } else {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить")
            }
        }
    }
}

/** The draft's cards (of the focused reply, when one is focused): tap marks one for replacing. */
@Composable
private fun DraftCardsRow(draft: DialogueDraft, onDraftChange: (DialogueDraft) -> Unit) {
    val cards = draft.focusedCards
    // The row also shows for a question draft with no cards, because the "?" tile is then its only
    // content.
    if (cards.isEmpty() && !draft.question) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .testTag("dialogueDraftCards"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The "?" tile comes first, and tapping it turns the question flag off.
        if (draft.question) {
            DialogueCardTile(
                card = DialogueCard(name = "?"),
                sizeDp = DRAFT_TILE_DP,
                modifier = Modifier
                    .clickable { onDraftChange(draft.copy(question = false)) }
                    .testTag("dialogueDraftQuestion"),
            )
        }
        cards.forEachIndexed { index, card ->
            val active = card.key.isNotEmpty() && card.key == draft.activeCardKey
            // Tapping a card marks it active, or clears the mark when it already is. Tags and
            // removal use the card's position in the focused list, not its key.
            Box(modifier = Modifier.testTag("dialogueDraftCard_$index")) {
                DialogueCardTile(
                    card = card,
                    sizeDp = DRAFT_TILE_DP,
                    modifier = Modifier
                        .then(
                            if (active) {
                                Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
                            } else {
                                Modifier
                            },
                        )
                        .clickable { onDraftChange(draft.withActiveCard(if (active) null else card.key)) },
                )
                // Removal goes by index into the focused card list shown here, so this row and
                // withoutFocusedCard must read the same list.
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Убрать карточку",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(18.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .clickable { onDraftChange(draft.withoutFocusedCard(index)) }
                        .testTag("dialogueDraftCardRemove_$index"),
                )
            }
        }
    }
}

/** Quick replies of a question draft; the companion can add and remove them. */
@Composable
private fun QuickRepliesRow(
    draft: DialogueDraft,
    onDraftChange: (DialogueDraft) -> Unit,
    canEdit: Boolean,
) {
    // For an editor the row shows even with no replies, so the add chip can be reached.
    if (draft.quickReplies.isEmpty() && !canEdit) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .testTag("dialogueDraftQuickReplies"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        draft.quickReplies.forEachIndexed { index, reply ->
            val focused = reply.key == draft.focusedReplyKey
            // The label falls back from the reply's text, to its card names joined with spaces, to
            // a numbered placeholder. For example, the second reply with no text and no cards
            // shows "Ответ 2".
            val label = reply.text.ifBlank { reply.cards.joinToString(" ") { it.name } }
                .ifBlank { "Ответ ${index + 1}" }
            // Tapping the focused chip unfocuses it; tapping any other chip focuses that reply,
            // which then redirects the draft cards, caret and text edits to it.
            FilterChip(
                selected = focused,
                onClick = { onDraftChange(draft.withFocus(if (focused) null else reply.key)) },
                label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                trailingIcon = if (canEdit) {
                    {
                        // The remove icon exists only for editors and removes the reply by its
                        // index in quickReplies.
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Убрать ответ",
                            modifier = Modifier
                                .size(18.dp)
                                .clickable { onDraftChange(draft.withoutQuickReply(index)) },
                        )
                    }
                } else {
                    null
                },
                modifier = Modifier.testTag("dialogueDraftQuickReply_$index"),
            )
        }
        if (canEdit) {
            // The new reply's key is built from the current time in milliseconds.
            AssistChip(
                onClick = { onDraftChange(draft.withNewQuickReply("draft-reply-${System.currentTimeMillis()}")) },
                label = { Text("Ответ") },
                leadingIcon = { Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp)) },
                modifier = Modifier.testTag("dialogueAddQuickReply"),
            )
        }
    }
}

/**
 * Draws a clickable column holding a card tile and a one-line label built from the same text. When
 * enabled is false, the whole column stops taking taps.
 */
@Composable
private fun SearchTile(
    label: String,
    image: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .width(SEARCH_TILE_DP.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The tile is given a card built only from the label and image, and the default
        // imageByCardId, so the picture comes from the passed image or else the label.
        DialogueCardTile(DialogueCard(name = label, image = image), SEARCH_TILE_DP)
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One dialogue card as a square tile: its picture (the group card's own when [imageByCardId] knows
 * it), else its name; the "?" card as a question mark.
 */
@Composable
internal fun DialogueCardTile(
    card: DialogueCard,
    sizeDp: Int,
    modifier: Modifier = Modifier,
    imageByCardId: (Int) -> String? = { null },
) {
    // Clipping comes before the background, so the fill follows the rounded corners.
    Box(
        modifier = modifier
            .size(sizeDp.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest),
        contentAlignment = Alignment.Center,
    ) {
        // dialogueTileKind chooses among the question mark, a picture cropped to fill the square,
        // and the name in up to three lines.
        when (val kind = dialogueTileKind(card, imageByCardId)) {
            DialogueTileKind.Question -> Text("?", style = MaterialTheme.typography.headlineSmall)
            is DialogueTileKind.Image -> AsyncImage(
                model = kind.image,
                contentDescription = card.name,
                modifier = Modifier.size(sizeDp.dp),
                contentScale = ContentScale.Crop,
            )
            is DialogueTileKind.Name -> Text(
                kind.name,
                modifier = Modifier.padding(2.dp),
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
