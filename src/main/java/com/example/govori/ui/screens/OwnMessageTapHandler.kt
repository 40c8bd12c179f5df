/*
 * Decides what a tap on a message bubble does. Each handler first checks the shared suppress flag
 * that a long press sets; if it is set, the handler clears it and returns, so exactly one tap is
 * swallowed. Otherwise the handler asks resolveOwnMessageTapAction for an action. It then plays
 * the message, sends it again, or stores it in a state slot for asking about it. The conversation
 * handler derives its inputs from the message and the screen, while the feed handler passes fixed
 * values.
 */
package com.example.govori.ui.screens

import androidx.compose.runtime.MutableState
import com.example.govori.messenger.ConversationMessage
import com.example.govori.messenger.OwnMessageTapAction
import com.example.govori.messenger.OwnMessageTapBehavior
import com.example.govori.messenger.isOwn
import com.example.govori.messenger.resolveOwnMessageTapAction
import com.example.govori.presentation.feed.FeedMessage

internal class OwnMessageTapHandler(
    private val ownMessageTapBehavior: OwnMessageTapBehavior,
    private val message: ConversationMessage,
    private val viewerProfileId: Int?,
    private val readOnly: Boolean,
    private val onPlayMessage: (ConversationMessage) -> Unit,
    private val onRepeatMessage: (ConversationMessage) -> Unit,
    private val suppressNextTap: MutableState<Boolean>,
    private val askAboutMessage: MutableState<ConversationMessage?>
) : Function0<Unit> {
    override fun invoke() {
        // A long press sets this flag so the tap that follows it is swallowed once.
        if (suppressNextTap.value) {
            suppressNextTap.value = false
            return
        }
        // The resolver receives the chosen behavior, whether the message isOwn for this viewer
        // profile, the negation of readOnly, and whether the sender string equals "user".
        when (
            resolveOwnMessageTapAction(
                ownMessageTapBehavior,
                message.isOwn(viewerProfileId),
                !readOnly,
                message.sender == "user"
            )
        ) {
            OwnMessageTapAction.PLAY -> onPlayMessage(message)
            OwnMessageTapAction.SEND_AGAIN -> onRepeatMessage(message)
            // ASK only stores the message; whatever observes askAboutMessage acts on it.
            OwnMessageTapAction.ASK -> askAboutMessage.value = message
        }
    }
}

/**
 * The same tap handling for a feed entry: feed entries are always the user's own and the feed can
 * always post, so only the chosen behavior decides.
 */
internal class FeedOwnMessageTapHandler(
    private val ownMessageTapBehavior: OwnMessageTapBehavior,
    private val onPlayMessage: (FeedMessage) -> Unit,
    private val message: FeedMessage,
    private val onRepeatMessage: (FeedMessage) -> Unit,
    private val suppressNextTap: MutableState<Boolean>,
    private val askAboutMessage: MutableState<FeedMessage?>,
) : () -> Unit {
    override fun invoke() {
        if (suppressNextTap.value) {
            suppressNextTap.value = false
            return
        }
        when (resolveOwnMessageTapAction(ownMessageTapBehavior, true, true)) {
            OwnMessageTapAction.PLAY -> onPlayMessage(message)
            OwnMessageTapAction.SEND_AGAIN -> onRepeatMessage(message)
            OwnMessageTapAction.ASK -> askAboutMessage.value = message
        }
    }
}
