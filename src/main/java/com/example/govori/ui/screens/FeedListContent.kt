/*
 * Renders the conversation feed as either a centered empty-state text or a lazy list with one
 * bubble per message. All data, callbacks and three MutableState holders are fixed at
 * construction. Each call of invoke reads them and builds per-item tap and long-press handler
 * objects, which receive the same holders the caller owns and so share that state with it. Long
 * press is offered only when moderation is allowed and the message has a positive history id.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.govori.data.CardEntity
import com.example.govori.messenger.OwnMessageTapBehavior
import com.example.govori.presentation.feed.FeedMessage

/**
 * Lays out the conversation feed in a scaffold's content slot: the caller invokes an instance
 * with the scaffold padding inside that slot.
 */
internal class FeedListContent(
    private val messages: List<FeedMessage>,
    private val listState: LazyListState,
    private val canModerateMessages: Boolean,
    private val cardsById: Map<Int, CardEntity>,
    private val ownMessageTapBehavior: OwnMessageTapBehavior,
    private val onPlayMessage: (FeedMessage) -> Unit,
    private val onRepeatMessage: (FeedMessage) -> Unit,
    private val suppressNextTap: MutableState<Boolean>,
    private val messageActionTarget: MutableState<FeedMessage?>,
    private val askAboutMessage: MutableState<FeedMessage?>,
) {

    @Composable
    operator fun invoke(padding: PaddingValues) {
        // An empty list shows a placeholder instead; the scaffold padding is applied first, then a
        // 32 dp margin inside it.
        if (messages.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Здесь появятся фразы, которые вы озвучили карточками.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.testTag("feedEmpty"),
                )
            }
        } else {
            // Padding follows the same order as the empty case: scaffold insets first, then 12 dp
            // on each side, with 8 dp between bubbles.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 12.dp)
                    .testTag("feedList"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Lazy list keys must be unique, so every message in the list needs a distinct
                // historyId, including any whose id is zero or negative.
                items(
                    count = messages.size,
                    // Items are keyed by their history id.
                    key = { index -> messages[index].historyId },
                ) { index ->
                    val message = messages[index]
                    // Moderation actions only apply to messages stored in history.
                    val onBubbleLongPress = if (canModerateMessages && message.historyId > 0) {
                        // Remembered per message, so recomposition reuses the long-press handler
                        // until the message itself changes; in the other branch onLongClick is
                        // null.
                        remember(message) {
                            SelectMessageOnTap(message, suppressNextTap, messageActionTarget)
                        }
                    } else {
                        null
                    }
                    // Keyed on the behavior, both callbacks and the message, so replacing any one
                    // of them builds a new tap handler; the state holders are not keys and stay
                    // the same instances.
                    val onTapPlay = remember(ownMessageTapBehavior, onPlayMessage, message, onRepeatMessage) {
                        FeedOwnMessageTapHandler(
                            ownMessageTapBehavior,
                            onPlayMessage,
                            message,
                            onRepeatMessage,
                            suppressNextTap,
                            askAboutMessage,
                        )
                    }
                    FeedBubble(
                        message = message,
                        cardsById = cardsById,
                        onClick = onTapPlay,
                        onLongClick = onBubbleLongPress,
                    )
                }
            }
        }
    }
}
