/*
 * Draws a single conversation message at a given index, using the neighbouring message to decide
 * whether the avatar and the sender's name start a new run. The screen owns the MutableState
 * holders for the highlight, tap suppression, the "ask" dialog and the action target. This row
 * only writes to them through the tap, long-press, quote-jump and quick-reply handlers it builds,
 * and the screen reacts to the changes. Lookup maps arrive precomputed: cards by id, quoted
 * messages and list indices by message key. Because of this, a row does no searching over the
 * whole message list beyond checking the previous sender.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.govori.data.CardEntity
import com.example.govori.messenger.ConversationBubbleAuthor
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.DialogueQuickReply
import com.example.govori.messenger.OwnMessageTapBehavior
import com.example.govori.messenger.deliveryStatus
import com.example.govori.messenger.dialogueBubbleCards
import com.example.govori.messenger.dialogueQuickReplyRows
import com.example.govori.messenger.formatMessageTime
import com.example.govori.messenger.isOutgoing
import com.example.govori.messenger.isOwn
import com.example.govori.messenger.label
import com.example.govori.messenger.mark
import com.example.govori.ui.composables.UserAvatar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Upper bound on a bubble's width; shorter messages shrink to fit their content.
 */
private const val BUBBLE_MAX_WIDTH_DP = 280
/**
 * Size passed to each card tile inside a bubble.
 */
private const val BUBBLE_CARD_DP = 48
/**
 * Avatar size, also used for the blank gap that keeps follow-up messages aligned and for the
 * quick-reply indent.
 */
private const val AVATAR_DP = 32
/**
 * How long a message jumped to from a quote stays highlighted, in milliseconds.
 */
private const val HIGHLIGHT_MS = 1_500L

/**
 * One message row of a conversation: the bubble on the outgoing or incoming side (avatar and, in
 * a group, the sender's name on the first of a run), the quoted message (a tap scrolls to it and
 * highlights it), the cards, text, time and delivery mark, and the quick-reply chips of a
 * question. A tap follows the own-message tap behavior; a hold opens the message actions for a
 * moderator.
 */
@Suppress("LongParameterList")
@Composable
internal fun ConversationItemContent(
    index: Int,
    messages: List<ConversationMessage>,
    bubbleSideProfileId: Int?,
    cardsById: Map<Int, CardEntity>,
    viewerProfileId: Int?,
    quotedByKey: Map<Int, ConversationMessage?>,
    indexByKey: Map<Int, Int>,
    scope: CoroutineScope,
    listState: LazyListState,
    ownMessageTapBehavior: OwnMessageTapBehavior,
    readOnly: Boolean,
    onPlayMessage: (ConversationMessage) -> Unit,
    onRepeatMessage: (ConversationMessage) -> Unit,
    canModerateMessages: Boolean,
    onApplyQuickReply: (DialogueQuickReply, ConversationMessage) -> Unit,
    participantNames: Map<Int, String>,
    messageAuthors: Map<Int, ConversationBubbleAuthor>,
    highlightedKey: MutableState<Int?>,
    suppressNextTap: MutableState<Boolean>,
    askAboutMessage: MutableState<ConversationMessage?>,
    messageActionTarget: MutableState<ConversationMessage?>,
) {
    val message = messages[index]
    // Which side the bubble sits on follows bubbleSideProfileId, which can differ from the viewer
    // used below for "own" checks.
    val outgoing = message.isOutgoing(bubbleSideProfileId)
    val senderId = message.senderProfileId
    // Both lookups are skipped for a message without a sender, leaving the author and the name
    // null.
    val author = senderId?.let(messageAuthors::get)
    val senderName = senderId?.let(participantNames::get)
    // Avatar and name show once for a run of messages from the same sender.
    val firstOfRun = index == 0 || messages[index - 1].senderProfileId != senderId
    // Null when the message quotes nothing or the quoted message could not be resolved.
    val quoted = quotedByKey[message.key]
    // The handler is rebuilt only when one of these inputs changes. The state holders are not keys
    // because the screen remembers them once, so they are the same objects on every call.
    val onTap = remember(message, ownMessageTapBehavior, viewerProfileId, readOnly, onPlayMessage, onRepeatMessage) {
        OwnMessageTapHandler(
            ownMessageTapBehavior,
            message,
            viewerProfileId,
            readOnly,
            onPlayMessage,
            onRepeatMessage,
            suppressNextTap,
            askAboutMessage,
        )
    }
    // Only a stored message can be moderated, and only where the composer (which shows the
    // actions) is there.
    val onLongPress = if (canModerateMessages && !readOnly && message.historyId > 0) {
        // Long-press handling sets messageActionTarget, which the composer area reads to show the
        // actions.
        remember(message) { MessageLongPressHandler(message, suppressNextTap, messageActionTarget) }
    } else {
        // A null long-click leaves the bubble with tap handling only.
        null
    }
    val highlighted = highlightedKey.value == message.key
    // A highlight from a quote jump fades after a moment, unless another message took it.
    LaunchedEffect(highlighted) {
        if (highlighted) {
            delay(HIGHLIGHT_MS)
            if (highlightedKey.value == message.key) highlightedKey.value = null
        }
    }
    // The highlight takes priority over the side color, so a highlighted outgoing message is also
    // drawn in the tertiary color.
    val bubbleColor = when {
        highlighted -> MaterialTheme.colorScheme.tertiaryContainer
        outgoing -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceContainerHigh
    }
    // Remembered so card tiles receive the same function object until the card map changes. The
    // thumbnail is preferred, and the full image is used only when there is no thumbnail.
    val imageByCardId = remember(cardsById) {
        { cardId: Int -> cardsById[cardId]?.let { it.thumbPath ?: it.imagePath } }
    }
    // Names come from the current card map; a card id missing from the map gives a null name.
    val bubbleCards = remember(message, cardsById) {
        dialogueBubbleCards(message) { cardId -> cardsById[cardId]?.name }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (outgoing) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Incoming messages reserve the avatar column on every row, so bubbles in a run line
            // up under the first one.
            if (!outgoing) {
                if (firstOfRun) {
                    UserAvatar(
                        name = author?.name ?: senderName.orEmpty(),
                        imageUrl = author?.photoUrl,
                        size = AVATAR_DP,
                        testTag = "conversationAvatar_${message.key}",
                    )
                } else {
                    Spacer(Modifier.width(AVATAR_DP.dp))
                }
                Spacer(Modifier.width(8.dp))
            }
            Column(
                modifier = Modifier
                    .widthIn(max = BUBBLE_MAX_WIDTH_DP.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(bubbleColor)
                    .combinedClickable(onLongClick = onLongPress, onClick = onTap)
                    .padding(12.dp)
                    .testTag("conversationMessage_${message.key}"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The name is shown only above the first incoming bubble of a run, and only when
                // the sender has a known name.
                if (!outgoing && firstOfRun && senderName != null) {
                    Text(
                        senderName,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                if (quoted != null) {
                    // The jump action gets the screen's scope and list state so it can scroll the
                    // list and set highlightedKey on the quoted message.
                    val jump = remember(quotedByKey, message, indexByKey) {
                        HighlightQuotedMessageAction(quotedByKey, message, indexByKey, scope, listState, highlightedKey)
                    }
                    Text(
                        quoted.displayText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.6f))
                            .clickable(onClick = jump)
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .testTag("conversationQuote_${message.key}"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The cards scroll sideways instead of wrapping, so the bubble width stays within
                // its bound.
                if (bubbleCards.isNotEmpty()) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        bubbleCards.forEach { card ->
                            DialogueCardTile(card, BUBBLE_CARD_DP, imageByCardId = imageByCardId)
                        }
                    }
                }
                // Blank text is not drawn, so a message with only cards shows no empty line.
                if (message.displayText.isNotBlank()) {
                    Text(message.displayText, style = MaterialTheme.typography.bodyLarge)
                }
                Row(
                    modifier = Modifier.align(Alignment.End),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        formatMessageTime(message.createdAt),
                        modifier = Modifier.testTag("conversationTime_${message.key}"),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (outgoing) {
                        // The delivery mark appears only on outgoing bubbles. Its label is set as
                        // the content description, so screen readers announce a word instead of
                        // the mark.
                        val status = message.deliveryStatus()
                        Text(
                            status.mark(),
                            modifier = Modifier
                                .semantics { contentDescription = status.label() }
                                .testTag("conversationDelivery_${message.key}"),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        // The answers of a question from someone else, one tap away.
        if (message.quickReplies.isNotEmpty() && !readOnly && !message.isOwn(viewerProfileId)) {
            // Built once per message and callback, and it passes the message along with the chosen
            // reply.
            val onReply = remember(onApplyQuickReply, message) { QuickReplyHandler(onApplyQuickReply, message) }
            // An incoming row is indented by the avatar width plus its 8 dp gap (32 + 8 = 40 dp),
            // so the chips start under the bubble.
            Column(
                modifier = Modifier.padding(start = if (outgoing) 0.dp else (AVATAR_DP + 8).dp, top = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Replies are laid out in the rows the helper groups them into, each row drawn
                // left to right.
                dialogueQuickReplyRows(message.quickReplies).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A reply with blank text is labelled by its cards' names joined with
                        // spaces, cut to one line.
                        row.forEach { reply ->
                            SuggestionChip(
                                onClick = { onReply(reply) },
                                label = {
                                    Text(
                                        reply.text.ifBlank { reply.cards.joinToString(" ") { it.name } },
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                },
                                modifier = Modifier.testTag("conversationQuickReply_${message.key}_${reply.key}"),
                            )
                        }
                    }
                }
            }
        }
    }
}
