/*
 * Builds the conversation screen as a Scaffold with the header, the message list and the input
 * area. A sheet-form communicator, drawn as a scrim and a slide-up panel, is layered on top.
 * Dialogs for a delete confirmation and for an own-message tap are shown over everything. The
 * screen creates the shared MutableState holders: highlight, tap suppression, the ask target, the
 * action target and the pending delete. It hands them to the message rows, which set them, and to
 * the input area, which reads the action target and sets pendingDelete. The dialogs at the end of
 * the Box react to those values. It also keeps the list scrolled to the newest row and routes back
 * presses to closing the communicator first.
 */
package com.example.govori.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.govori.data.CardEntity
import com.example.govori.messenger.ConversationBubbleAuthor
import com.example.govori.messenger.ConversationHeaderRoster
import com.example.govori.messenger.ConversationHeaderSides
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.ConversationRoleStatus
import com.example.govori.messenger.ConversationSideChip
import com.example.govori.messenger.DialogueArasaacResult
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueCommunicatorSurface
import com.example.govori.messenger.DialogueComposerControls
import com.example.govori.messenger.DialogueDraft
import com.example.govori.messenger.DialogueMessageAction
import com.example.govori.messenger.DialogueQuickReply
import com.example.govori.messenger.OwnMessageTapBehavior
import com.example.govori.messenger.dialogueCommunicatorSurface
import com.example.govori.messenger.resolveDialogueQuotedMessage
import com.example.govori.ui.composables.ResizeWindowForKeyboard
import com.example.govori.ui.composables.UserAvatar
import com.example.govori.utils.Strings

/**
 * The slide-up panel covers this share of the screen height, leaving the top of the conversation
 * visible above the scrim.
 */
private const val COMMUNICATOR_PANEL_HEIGHT_FRACTION = 0.85f
/**
 * Black at 60% opacity, dimming the conversation behind the panel.
 */
private val SCRIM_COLOR = Color.Black.copy(alpha = 0.6f)

/**
 * One messenger conversation: the header (the two sides with role switching, or a group's
 * roster), the message list, the composer, and the communicator either inside the composer or as
 * a slide-up panel over the conversation. Deleting a message asks first; a tap on an own message
 * with the "ask" behavior offers play or send again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("LongParameterList")
@Composable
fun ConversationScreen(
    title: String,
    roster: ConversationHeaderSides?,
    headRoster: ConversationHeaderRoster?,
    messages: List<ConversationMessage>,
    cards: List<CardEntity>,
    bubbleSideProfileId: Int?,
    activeRoleProfileId: Int?,
    onRoleSelected: (Int) -> Unit,
    senderNames: Map<Int, String>,
    authors: Map<Int, ConversationBubbleAuthor>,
    composerMine: Boolean,
    myAvatar: ConversationBubbleAuthor?,
    onToggleUserComposer: () -> Unit,
    controls: DialogueComposerControls,
    draft: DialogueDraft,
    onDraftChange: (DialogueDraft) -> Unit,
    onSend: () -> Unit,
    sending: Boolean,
    error: String?,
    readOnly: Boolean,
    communicatorOpen: Boolean,
    onCommunicatorOpenChange: (Boolean) -> Unit,
    groupCards: List<DialogueCard>,
    arasaacResults: List<DialogueArasaacResult>,
    arasaacLoading: Boolean,
    onArasaacSearch: (String) -> Unit,
    onAddArasaac: (DialogueArasaacResult) -> Unit,
    creatingCard: Boolean,
    historySuggestions: List<ConversationMessage>,
    onPickHistory: (ConversationMessage) -> Unit,
    recording: Boolean,
    dictationParsing: Boolean,
    onToggleDictation: () -> Unit,
    onClearDraft: () -> Unit,
    validationError: String?,
    canModerate: Boolean,
    onMessageAction: (ConversationMessage, DialogueMessageAction) -> Unit,
    onQuickReply: (DialogueQuickReply, ConversationMessage) -> Unit,
    onDismissDraft: () -> Unit,
    onPlayMessage: (ConversationMessage) -> Unit,
    ownMessageTapBehavior: OwnMessageTapBehavior,
    onRepeatMessage: (ConversationMessage) -> Unit,
    typingName: String?,
    onBack: () -> Unit,
    communicatorPanel: @Composable () -> Unit,
    inlineCommunicator: @Composable () -> Unit,
) {
    ResizeWindowForKeyboard()
    // The list state and scope are created here so the rows can scroll the same list when jumping
    // to a quoted message.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val highlightedKey = remember { mutableStateOf<Int?>(null) }
    val suppressNextTap = remember { mutableStateOf(false) }
    val askAboutMessage = remember { mutableStateOf<ConversationMessage?>(null) }
    val messageActionTarget = remember { mutableStateOf<ConversationMessage?>(null) }
    // Set by the input area when a delete is chosen; a non-null value shows the confirmation
    // dialog below.
    val pendingDelete = remember { mutableStateOf<ConversationMessage?>(null) }
    val cardsById = remember(cards) { cards.associateBy { it.id } }
    // Built once per message list; a null value means the message quotes nothing that can be found
    // in the list.
    val quotedByKey = remember(messages) { messages.associate { it.key to resolveDialogueQuotedMessage(it, messages) } }
    // Maps each key to its list position for quote jumps; if two messages shared a key, the later
    // position would win.
    val indexByKey = remember(messages) { messages.withIndex().associate { (index, message) -> message.key to index } }
    // Decides whether the communicator is hidden, inline in the composer or shown as the sheet;
    // only the sheet case is drawn in this function.
    val surface = dialogueCommunicatorSurface(communicatorOpen, controls)
    // A hold arms the swallowing of the next tap, but no tap follows a hold here; once the held
    // message's actions are done or dismissed, taps act again.
    LaunchedEffect(messageActionTarget.value) {
        // Clearing the action target also clears the suppression flag that the long press set.
        if (messageActionTarget.value == null) suppressNextTap.value = false
    }

    // Keep the newest row (the typing row when shown) in view as messages arrive, someone types
    // or the keyboard opens.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Example: 10 messages with someone typing give 11 rows, and the effect scrolls to index 10.
    val rowCount = messages.size + if (typingName != null) 1 else 0
    LaunchedEffect(rowCount, imeBottom) {
        // An empty list is skipped, because index -1 is not a valid scroll target.
        if (rowCount > 0) listState.animateScrollToItem(rowCount - 1)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The header and input area sit in the Scaffold slots, so the message content receives
        // padding that keeps it clear of both.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { ConversationHeader(title, roster, headRoster, authors, onRoleSelected) },
                    navigationIcon = {
                        IconButton(onClick = onBack, modifier = Modifier.testTag("conversationBackButton")) {
                            // The description comes from a string resource so screen readers
                            // announce the back action.
                            Icon(
                                Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(Strings.Navigation.backDesc),
                            )
                        }
                    },
                )
            },
            bottomBar = {
                ConversationInputArea(
                    errorMessage = error,
                    readOnly = readOnly,
                    controls = controls,
                    composerDraftOutgoing = composerMine,
                    composerAvatar = myAvatar,
                    draft = draft,
                    onDraftChange = onDraftChange,
                    groupCards = groupCards,
                    arasaacResults = arasaacResults,
                    arasaacLoading = arasaacLoading,
                    onSearchTokenChange = onArasaacSearch,
                    onCreateFromArasaac = onAddArasaac,
                    creatingCard = creatingCard,
                    historySuggestions = historySuggestions,
                    onApplyHistorySuggestion = onPickHistory,
                    recording = recording,
                    dictationParsing = dictationParsing,
                    onToggleRecording = onToggleDictation,
                    onClearDraft = onClearDraft,
                    sending = sending,
                    validationError = validationError,
                    onSend = onSend,
                    onCommunicatorOpenChange = onCommunicatorOpenChange,
                    communicatorOpen = communicatorOpen,
                    onKeyboardToggle = onToggleUserComposer,
                    communicatorSurface = surface,
                    inlineCommunicator = inlineCommunicator,
                    onMessageAction = onMessageAction,
                    onCancelEditing = onDismissDraft,
                    messageActionTarget = messageActionTarget,
                    pendingDelete = pendingDelete,
                )
            },
        ) { padding ->
            ConversationPaddingContent(
                messages = messages,
                typing = typingName,
                listState = listState,
                bubbleSideProfileId = bubbleSideProfileId,
                cardsById = cardsById,
                // The acting role decides which messages count as one's own.
                viewerProfileId = activeRoleProfileId,
                participantNames = senderNames,
                messageAuthors = authors,
                quotedByKey = quotedByKey,
                indexByKey = indexByKey,
                scope = scope,
                ownMessageTapBehavior = ownMessageTapBehavior,
                readOnly = readOnly,
                onPlayMessage = onPlayMessage,
                onRepeatMessage = onRepeatMessage,
                canModerateMessages = canModerate,
                onApplyQuickReply = onQuickReply,
                highlightedKey = highlightedKey,
                suppressNextTap = suppressNextTap,
                askAboutMessage = askAboutMessage,
                messageActionTarget = messageActionTarget,
            )(padding)
        }

        // The sheet form of the communicator: a scrim that closes it and the panel above it.
        val sheetOpen = surface == DialogueCommunicatorSurface.SHEET
        // The scrim has no ripple and closes the communicator on any tap outside the panel.
        AnimatedVisibility(visible = sheetOpen, enter = fadeIn(), exit = fadeOut()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(SCRIM_COLOR)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onCommunicatorOpenChange(false) },
            )
        }
        // The panel slides in from below by its own full height and is aligned to the bottom of
        // the Box, over the scrim.
        AnimatedVisibility(
            visible = sheetOpen,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it },
            exit = slideOutVertically { it },
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(fraction = COMMUNICATOR_PANEL_HEIGHT_FRACTION)
                    // Swallows taps so they don't reach the scrim.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {}
                    .testTag("conversationCommunicatorPanel"),
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                color = MaterialTheme.colorScheme.background,
            ) {
                // The caller supplies the panel content; this screen only places and animates it.
                communicatorPanel()
            }
        }
        // Enabled whenever the communicator is open in any form, so back closes it before leaving
        // the conversation.
        BackHandler(enabled = communicatorOpen) { onCommunicatorOpenChange(false) }

        // Cancel and dismiss only clear the pending target; the confirm button receives the target
        // and the state so it can act and then close the dialog.
        pendingDelete.value?.let { target ->
            AlertDialog(
                onDismissRequest = { pendingDelete.value = null },
                confirmButton = { DeleteConfirmButton(onMessageAction, target, pendingDelete)() },
                dismissButton = {
                    TextButton(
                        onClick = { pendingDelete.value = null },
                        modifier = Modifier.testTag("dialogueDeleteCancel"),
                    ) { Text(stringResource(Strings.Actions.cancel)) }
                },
                title = { Text("Удалить сообщение?") },
                text = { Text("Сообщение будет удалено из диалога.") },
            )
        }

        // Each choice clears the target first, so the dialog closes whether it plays, sends again
        // or is dismissed.
        askAboutMessage.value?.let { message ->
            OwnMessageTapDialog(
                {
                    askAboutMessage.value = null
                    onPlayMessage(message)
                },
                {
                    askAboutMessage.value = null
                    onRepeatMessage(message)
                },
                { askAboutMessage.value = null },
            )
        }
    }
}

/**
 * The two sides of a direct conversation (a tap on a side switches to its role where allowed), a
 * group's roster, or just the title.
 */
@Composable
private fun ConversationHeader(
    title: String,
    roster: ConversationHeaderSides?,
    headRoster: ConversationHeaderRoster?,
    authors: Map<Int, ConversationBubbleAuthor>,
    onRoleSelected: (Int) -> Unit,
) {
    // The two sides take priority over a group roster, and the plain title is used only when
    // neither is given.
    when {
        roster != null -> Row(
            modifier = Modifier.testTag("conversationHeaderSides"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Equal weights give each side half of the header width.
            SideChip(roster.start, roster.canSwitchRole, authors, onRoleSelected, Modifier.weight(1f))
            SideChip(roster.end, roster.canSwitchRole, authors, onRoleSelected, Modifier.weight(1f))
        }
        headRoster != null -> Row(
            modifier = Modifier.testTag("conversationHeaderRoster"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy((-8).dp)) {
                headRoster.visible.forEach { participant ->
                    UserAvatar(participant.name, participant.photoUrl, 32)
                }
            }
            // Shows how many participants are not among the visible avatars, for example "+3".
            if (headRoster.overflow > 0) {
                Text(
                    "+${headRoster.overflow}",
                    modifier = Modifier.padding(start = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Column(modifier = Modifier.padding(start = 8.dp)) {
                // The title and the participant names are each cut to one line so the header keeps
                // a fixed height.
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    headRoster.names,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        else -> Text(
            title,
            modifier = Modifier.testTag("conversationTitle"),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows one side of a direct conversation as a tappable chip: avatar, name and role status, with a
 * tinted background when the side is active. The author's name is used only when it is not blank,
 * otherwise the participant's own name, while the photo falls back only when the author's photo is
 * null. A tap selects that side's profile as the acting role, and only when switching is allowed.
 */
@Composable
private fun SideChip(
    chip: ConversationSideChip,
    canSwitchRole: Boolean,
    authors: Map<Int, ConversationBubbleAuthor>,
    onRoleSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val participant = chip.participant
    val author = authors[participant.profileId]
    val name = author?.name?.takeIf { it.isNotBlank() } ?: participant.name
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(
                if (chip.active) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
            )
            .clickable(enabled = canSwitchRole) { onRoleSelected(participant.profileId) }
            .padding(horizontal = 6.dp, vertical = 4.dp)
            .testTag("conversationSide_${participant.profileId}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(name, author?.photoUrl ?: participant.photoUrl, 28)
        Column(modifier = Modifier.padding(start = 6.dp)) {
            Text(name, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The TYPING status shows "печатает…" and SPEAKING shows "говорит"; NONE shows no
            // status line, so the chip gets shorter.
            when (chip.status) {
                ConversationRoleStatus.TYPING -> Text("печатает…", style = MaterialTheme.typography.labelSmall)
                ConversationRoleStatus.SPEAKING -> Text("говорит", style = MaterialTheme.typography.labelSmall)
                ConversationRoleStatus.NONE -> Unit
            }
        }
    }
}
