/*
 * Decides what a tap on a chat message does and prepares resend copies of history rows. A repeat
 * makes sense only when canRepeatHistory passes, and buildRepeatedHistory then yields a fresh
 * local row to send.
 */
package com.example.govori.messenger

import com.example.govori.data.CommunicatorHistoryEntity
import java.util.UUID

fun resolveOwnMessageTapAction(
    behavior: OwnMessageTapBehavior,
    isOwnMessage: Boolean,
    canPost: Boolean,
    isUserMessage: Boolean = true,
): OwnMessageTapAction =
    if (!isOwnMessage || !canPost || !isUserMessage) {
        // Any single failing condition forces playback, so messages from others, non-user messages
        // and chats where posting is not allowed never offer a resend.
        OwnMessageTapAction.PLAY
    } else {
        // SPEAK_ONLY keeps playback even for an own message that could be posted.
        when (behavior) {
            OwnMessageTapBehavior.SEND_AGAIN -> OwnMessageTapAction.SEND_AGAIN
            OwnMessageTapBehavior.SPEAK_ONLY -> OwnMessageTapAction.PLAY
            OwnMessageTapBehavior.ASK -> OwnMessageTapAction.ASK
        }
    }

/**
 * The copy is a new unsent local row: id 0 with cleared server id and delivery, pending sync, and
 * both timestamps set to now in seconds.
 */
fun buildRepeatedHistory(
    source: CommunicatorHistoryEntity,
    now: Long = System.currentTimeMillis() / 1000,
    clientMessageId: String = UUID.randomUUID().toString(),
): CommunicatorHistoryEntity =
    source.copy(
        id = 0,
        deliveredAt = null,
        historySource = "local",
        backendId = null,
        createdAt = now,
        updatedAt = now,
        localPending = true,
        clientMessageId = clientMessageId.takeIf { source.conversationId != null },
    )

/**
 * A row with blank text but a non-blank card id list still counts as repeatable.
 */
fun canRepeatHistory(source: CommunicatorHistoryEntity): Boolean =
    source.text.isNotBlank() || source.cardIdsCsv.isNotBlank()

fun CommunicatorHistoryEntity.isCommunicatorFeedRecord(): Boolean =
    this.channel == "communicator"
