/*
 * Shows the user's own sent messages as a scrolling list of right-aligned bubbles, with a composer
 * bar at the bottom and a communicator panel that slides up over everything. Data and outcomes all
 * move through parameters and callbacks. The screen keeps only local UI state: which bubble has
 * its actions open, which message waits for delete confirmation, and which message's tap choice
 * dialog is showing. A bubble tap follows the configured tap behavior, and a hold hands the
 * message to the composer's action menu. A delete action from that menu goes through a
 * confirmation dialog before it reaches onMessageAction.
 */
package com.example.govori.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.govori.data.CardEntity
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.DialogueArasaacResult
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueComposer
import com.example.govori.messenger.DialogueComposerControls
import com.example.govori.messenger.DialogueDraft
import com.example.govori.messenger.DialogueMessageAction
import com.example.govori.messenger.OwnMessageTapBehavior
import com.example.govori.messenger.draftScrollSignals
import com.example.govori.messenger.formatMessageTime
import com.example.govori.presentation.feed.FeedMessage
import com.example.govori.ui.composables.CardThumbnail
import com.example.govori.ui.composables.ResizeWindowForKeyboard

/**
 * Passed as the Int size to CardThumbnail for every card drawn inside a bubble.
 */
private const val BUBBLE_CARD_SIZE_DP = 48
/**
 * The communicator sheet fills this share of the screen's height, leaving the top 15% showing the
 * scrim.
 */
private const val COMMUNICATOR_PANEL_HEIGHT_FRACTION = 0.85f
/**
 * Caps the thumbnails per bubble: a message with 9 resolved cards shows the first 6, and its text
 * is still shown in full.
 */
private const val MAX_BUBBLE_CARDS = 6
/**
 * Black at 60% alpha, drawn over the feed behind the communicator sheet.
 */
private val SCRIM_COLOR = Color.Black.copy(alpha = 0.6f)

/**
 * The user's own feed, with the communicator panel sliding up over it.
 */
@Composable
fun FeedScreen(
    messages: List<FeedMessage>,
    cards: List<CardEntity>,
    controls: DialogueComposerControls,
    communicatorOpen: Boolean,
    onCommunicatorOpenChange: (Boolean) -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenDialogues: (() -> Unit)? = null,
    onPlayMessage: (FeedMessage) -> Unit,
    ownMessageTapBehavior: OwnMessageTapBehavior? = OwnMessageTapBehavior.SEND_AGAIN,
    onResendMessage: (FeedMessage) -> Unit = {},
    bubbleActionsEnabled: Boolean = true,
    onMessageAction: (FeedMessage, DialogueMessageAction) -> Unit = { _, _ -> },
    onBackspace: () -> Unit = {},
    draft: DialogueDraft,
    onDraftChange: (DialogueDraft) -> Unit,
    onSend: () -> Unit,
    sending: Boolean = false,
    errorMessage: String? = null,
    onErrorDismiss: () -> Unit = {},
    libraryCards: List<DialogueCard> = emptyList(),
    arasaacResults: List<DialogueArasaacResult> = emptyList(),
    arasaacLoading: Boolean = false,
    onSearchArasaac: (String) -> Unit = {},
    onCreateArasaacCard: (DialogueArasaacResult) -> Unit = {},
    conversationVisible: Boolean = false,
    liveConversation: List<ConversationMessage> = emptyList(),
    onAnswer: (ConversationMessage) -> Unit = {},
    recording: Boolean = false,
    dictationAvailable: Boolean = false,
    onStartRecording: () -> Unit = {},
    onCancelRecording: () -> Unit = {},
    statusMessage: String? = null,
    onClearDraft: () -> Unit = onBackspace,
    onToggleComposer: () -> Unit = {},
    creatingCard: Boolean = false,
    dictationParsing: Boolean = false,
    communicatorPanel: @Composable () -> Unit,
) {
    ResizeWindowForKeyboard()
    // Rebuilt only when the cards list changes, so bubbles look up ids in a map instead of
    // scanning the list. With duplicate ids, associateBy keeps the last card.
    val cardsById = remember(cards) { cards.associateBy { it.id } }
    // Message whose play-or-resend dialog is open; non-null shows OwnMessageTapDialog at the end
    // of the Box.
    var selectedMessage by remember { mutableStateOf<FeedMessage?>(null) }
    // Passed to the composer as its selectedMessage, so the composer shows the action menu for
    // this message.
    var actionMessage by remember { mutableStateOf<FeedMessage?>(null) }
    // Set together with actionMessage on a hold. The composer's dismiss callback clears only
    // actionMessage, so the tap check needs both values.
    var messageActionsOpen by remember { mutableStateOf(false) }
    // Message the delete confirmation dialog is asking about; null hides the dialog.
    var pendingDelete by remember { mutableStateOf<FeedMessage?>(null) }
    val listState = rememberLazyListState()
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Keyboard inset in pixels, read here so that showing or hiding the keyboard changes an effect
    // key and scrolls the list again.
    val imeBottom =
        androidx.compose.foundation.layout.WindowInsets.ime.getBottom(density)
    // Used as an effect key, so any change reported for the draft restarts the scroll.
    val signals = draftScrollSignals(draft)
    // Keep the newest message in view when the list, the keyboard or the draft changes.
    LaunchedEffect(messages.size, imeBottom, signals) {
        // Guarded because lastIndex is -1 for an empty list.
        if (messages.isNotEmpty()) {
            // The last item is treated as the newest. A key change cancels a running animation and
            // starts a new one.
            listState.animateScrollToItem(messages.lastIndex)
        }
    }

    // Children are stacked in order, so the scrim, the sheet and the dialogs all draw over the
    // Scaffold.
    Box(modifier = Modifier.fillMaxSize()) {
        androidx.compose.material3.Scaffold(
            topBar = {
            FeedCapsule(
                onOpenAdmin = onOpenAdmin,
                onOpenDialogues = onOpenDialogues,
            )
        },
            bottomBar = {
                DialogueComposer(
                    errorMessage = errorMessage,
                    controls = controls,
                    draft = draft,
                    onDraftChange = onDraftChange,
                    cards = libraryCards,
                    arasaacResults = arasaacResults,
                    arasaacLoading = arasaacLoading,
                    onSearchArasaac = onSearchArasaac,
                    onCreateArasaacCard = onCreateArasaacCard,
                    conversationVisible = conversationVisible,
                    conversation = liveConversation,
                    onAnswer = onAnswer,
                    recording = recording,
                    dictationAvailable = dictationAvailable,
                    onStartRecording = onStartRecording,
                    onCancelRecording = onCancelRecording,
                    sending = sending,
                    statusMessage = statusMessage,
                    onSend = onSend,
                    onCommunicatorOpenChange = onCommunicatorOpenChange,
                    communicatorOpen = communicatorOpen,
                    onErrorDismiss = onErrorDismiss,
                    onMessageAction = { message, action ->
                        actionMessage = null
                        // Deleting asks for confirmation first.
                        if (action == DialogueMessageAction.DELETE) {
                            // Only stored here, which opens the AlertDialog below; nothing is
                            // forwarded until the user confirms.
                            pendingDelete = message
                        } else {
                            // Every other action is forwarded at once. actionMessage was cleared
                            // first, so the composer's menu closes either way.
                            onMessageAction(message, action)
                        }
                    },
                    onBackspace = onBackspace,
                    selectedMessage = actionMessage,
                    onDismissMessageActions = { actionMessage = null },
                    onClearDraft = onClearDraft,
                    onToggleComposer = onToggleComposer,
                    creatingCard = creatingCard,
                    dictationParsing = dictationParsing,
                )
            },
        ) { padding ->
            LazyColumn(
                state = listState,
                modifier = Modifier.padding(padding).fillMaxSize(),
            ) {
                // Each message becomes one bubble, in the order given.
                items(items = messages) { message ->
                    FeedBubble(
                        message = message,
                        cardsById = cardsById,
                        onClick = {
                            if (messageActionsOpen && actionMessage != null) {
                                // While a bubble's actions are open, the first tap only closes
                                // them and neither plays nor resends.
                                messageActionsOpen = false
                                actionMessage = null
                            } else {
                                // The parameter is nullable, so null falls into the else branch.
                                when (ownMessageTapBehavior) {
                                    // SEND_AGAIN resends right away and SPEAK_ONLY only speaks.
                                    // Any other value, including null, opens the choice dialog
                                    // below.
                                    OwnMessageTapBehavior.SEND_AGAIN -> onResendMessage(message)
                                    OwnMessageTapBehavior.SPEAK_ONLY -> onPlayMessage(message)
                                    else -> selectedMessage = message
                                }
                            }
                        },
                        // Hold opens the message actions.
                        onLongClick =
                            if (bubbleActionsEnabled) {
                                {
                                    // A hold opens the actions for this message, replacing any
                                    // other message whose actions were open.
                                    actionMessage = message
                                    messageActionsOpen = true
                                }
                            } else {
                                // With null, combinedClickable ignores long presses and only taps
                                // work.
                                null
                            },
                    )
                }
            }
        }

        // Communicator slide-up panel: a full-screen scrim with a
        // bottom-anchored sheet.
        androidx.compose.animation.AnimatedVisibility(
            visible = communicatorOpen,
            enter = androidx.compose.animation.fadeIn(),
            exit = androidx.compose.animation.fadeOut(),
        ) {
            // Tapping the scrim closes the panel. The null indication means no ripple over the
            // whole screen.
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(SCRIM_COLOR)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { onCommunicatorOpenChange(false) },
            )
        }
        // A separate AnimatedVisibility, so the sheet can slide while the scrim fades. The lambdas
        // return the full height, so the sheet starts and ends just below the screen edge.
        androidx.compose.animation.AnimatedVisibility(
            visible = communicatorOpen,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = androidx.compose.animation.slideInVertically { it },
            exit = androidx.compose.animation.slideOutVertically { it },
        ) {
            // The empty clickable consumes taps inside the sheet, which would otherwise close the
            // panel.
            androidx.compose.material3.Surface(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(fraction = COMMUNICATOR_PANEL_HEIGHT_FRACTION)
                        // Swallows taps so they don't reach the scrim.
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {}
                        .testTag("feedCommunicatorPanel"),
                shape =
                    androidx.compose.foundation.shape.RoundedCornerShape(
                        topStart = 16.dp, topEnd = 16.dp,
                    ),
                color = androidx.compose.material3.MaterialTheme.colorScheme.background,
            ) {
                // Content comes entirely from the caller; this screen only places and animates it.
                communicatorPanel()
            }
        }

        // Active only while the panel is open. When it is closed, back presses go to other
        // handlers.
        BackHandler(enabled = communicatorOpen) { onCommunicatorOpenChange(false) }

        // Confirming clears pendingDelete before forwarding DELETE, so the dialog closes even if
        // the callback changes the list.
        pendingDelete?.let { target ->
            AlertDialog(
                onDismissRequest = { pendingDelete = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            pendingDelete = null
                            onMessageAction(target, DialogueMessageAction.DELETE)
                        },
                        modifier = Modifier.testTag("feedDeleteConfirm"),
                    ) { Text("Удалить") }
                },
                dismissButton = {
                    TextButton(
                        onClick = { pendingDelete = null },
                        modifier = Modifier.testTag("feedDeleteCancel"),
                    ) { Text("Отмена") }
                },
                title = { Text("Удалить сообщение?") },
                text = { Text("Сообщение будет удалено из ленты.") },
            )
        }

        // Every choice clears selectedMessage first to close the dialog. The first plays the
        // message, the second resends it, and the third only closes.
        selectedMessage?.let { message ->
            OwnMessageTapDialog(
                {
                    selectedMessage = null
                    onPlayMessage(message)
                },
                {
                    selectedMessage = null
                    onResendMessage(message)
                },
                { selectedMessage = null },
            )
        }
    }
}

/**
 * Top bar: an optional dialogues button, a placeholder avatar circle, the title and an admin
 * button.
 */
@Composable
private fun FeedCapsule(
    onOpenAdmin: () -> Unit,
    onOpenDialogues: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("feedCapsule"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button is omitted when no dialogues callback is given, and the avatar moves to the
        // start.
        if (onOpenDialogues != null) {
            IconButton(
                onClick = onOpenDialogues,
                modifier = Modifier.testTag("communicatorToMessengerButton"),
            ) { Icon(Icons.Default.Person, contentDescription = null) }
        }
        // A 40 dp circle with a generic person icon; no user image is loaded.
        Box(
            modifier = Modifier.size(40.dp).clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Default.Person, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
        // weight(1f) takes the leftover width, pushing the admin button to the right end.
        Text(
            text = "Моя лента",
            modifier = Modifier.padding(start = 12.dp).weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        IconButton(
            onClick = onOpenAdmin,
            modifier = Modifier.testTag("feedAdminButton"),
        ) { Icon(Icons.Default.Person, contentDescription = null) }
    }
}

/**
 * Draws one own-message bubble: card thumbnails, then the text, then the time.
 */
@Composable
internal fun FeedBubble(
    message: FeedMessage,
    cardsById: Map<Int, CardEntity>,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // Ids missing from the map are dropped without notice. For ids [3, 7, 9] with 7 unknown, only
    // 3 and 9 are shown. Recomputed when the ids or the map change.
    val cards = remember(message.cardIds, cardsById) {
        message.cardIds.mapNotNull { cardsById[it] }
    }
    // Own message: right-aligned bubble, no avatar or author.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // Modifier order matters: clipping before the background and clickable keeps the color and
        // the touch ripple inside the rounded shape. Padding after clickable keeps the padded edge
        // tappable.
        Column(
            modifier =
                Modifier
                    .widthIn(max = 280.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.primaryContainer)
                    .combinedClickable(onLongClick = onLongClick, onClick = onClick)
                    .padding(12.dp)
                    .testTag("feedMessage_${message.historyId}"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The thumbnail row is left out when no card ids resolved.
            if (cards.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    cards.take(MAX_BUBBLE_CARDS).forEach { card ->
                        CardThumbnail(
                            entity = card,
                            size = BUBBLE_CARD_SIZE_DP,
                            modifier =
                                Modifier.testTag(
                                    "feedMessageCard_${message.historyId}_${card.id}",
                                ),
                        )
                    }
                }
            }
            // The text is shown even when cards are present; it is not built from the cards here.
            Text(
                text = message.text,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The time is right-aligned under the text and dimmed to 70% of the text color.
            Text(
                text = formatMessageTime(message.createdAt),
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.align(Alignment.End).testTag("feedTime_${message.historyId}"),
            )
        }
    }
}
