/*
 * Renders a conversation body inside padding given by the caller. It shows either a centred
 * empty-state text or a lazy list of message rows followed by an optional typing row. Every input
 * is captured as a constructor value and invoke only reads them, so a new instance is needed
 * whenever messages or typing change. Each message row goes to ConversationItemContent with the
 * same maps, coroutine scope, list state and callbacks. The four MutableState fields reach every
 * row as the same objects, so a value one row writes is the value the caller and all other rows
 * read.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.govori.data.CardEntity
import com.example.govori.messenger.ConversationBubbleAuthor
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.DialogueQuickReply
import com.example.govori.messenger.OwnMessageTapBehavior
import kotlinx.coroutines.CoroutineScope

/**
 * The lists and maps are kept as the references the caller passed, so their contents are whatever
 * they hold at construction time.
 */
internal class ConversationPaddingContent(
    private val messages: List<ConversationMessage>,
    private val typing: String?,
    private val listState: LazyListState,
    private val bubbleSideProfileId: Int?,
    private val cardsById: Map<Int, CardEntity>,
    private val viewerProfileId: Int?,
    private val participantNames: Map<Int, String>,
    private val messageAuthors: Map<Int, ConversationBubbleAuthor>,
    private val quotedByKey: Map<Int, ConversationMessage?>,
    private val indexByKey: Map<Int, Int>,
    private val scope: CoroutineScope,
    private val ownMessageTapBehavior: OwnMessageTapBehavior,
    private val readOnly: Boolean,
    private val onPlayMessage: (ConversationMessage) -> Unit,
    private val onRepeatMessage: (ConversationMessage) -> Unit,
    private val canModerateMessages: Boolean,
    private val onApplyQuickReply: (DialogueQuickReply, ConversationMessage) -> Unit,
    private val highlightedKey: MutableState<Int?>,
    private val suppressNextTap: MutableState<Boolean>,
    private val askAboutMessage: MutableState<ConversationMessage?>,
    private val messageActionTarget: MutableState<ConversationMessage?>,
) {
    /**
     * Takes the caller's padding and picks one of two layouts, returning early from the empty one.
     */
    @Composable
    operator fun invoke(ps: PaddingValues) {
        // Both conditions are required. With zero messages but a non-null typing value, this is
        // skipped, and the list shows only the typing row.
        if (messages.isEmpty() && typing == null) {
            // ps is applied before the fixed 32.dp, so the caller's insets wrap the inner spacing
            // instead of replacing it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(ps)
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Сообщений пока нет",
                    modifier = Modifier.testTag("conversationEmpty"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
            }
            // This return keeps the LazyColumn from also being composed under the empty-state box.
            return
        }
        // Using the caller's listState keeps the scroll position in the caller's object, and the
        // same object is also handed to every row.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(ps)
                .padding(horizontal = 12.dp)
                .testTag("conversationList"),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Rows are keyed by each message's key rather than by index, so inserting a message
            // keeps existing rows tied to their own message. LazyColumn does not allow two items
            // with equal keys.
            items(
                count = messages.size,
                key = { index -> messages[index].key },
                itemContent = ctx@{ index ->
                    ConversationItemContent(
                        index = index,
                        messages = messages,
                        bubbleSideProfileId = bubbleSideProfileId,
                        cardsById = cardsById,
                        viewerProfileId = viewerProfileId,
                        quotedByKey = quotedByKey,
                        indexByKey = indexByKey,
                        scope = scope,
                        listState = listState,
                        ownMessageTapBehavior = ownMessageTapBehavior,
                        readOnly = readOnly,
                        onPlayMessage = onPlayMessage,
                        onRepeatMessage = onRepeatMessage,
                        canModerateMessages = canModerateMessages,
                        onApplyQuickReply = onApplyQuickReply,
                        participantNames = participantNames,
                        messageAuthors = messageAuthors,
                        highlightedKey = highlightedKey,
                        suppressNextTap = suppressNextTap,
                        askAboutMessage = askAboutMessage,
                        messageActionTarget = messageActionTarget,
                    )
                },
            )
            // The typing row is added after all messages, so it always sits at the end of the
            // list.
            if (typing != null) {
                // A fixed key keeps the typing row's identity stable while messages are added
                // before it.
                item(key = "conversationTyping") {
                    // TypingIndicatorItem is built from the typing text and then invoked with this
                    // item scope as its argument.
                    TypingIndicatorItem(typing)(this)
                }
            }
        }
    }
}
