@file:JvmName("ConversationComposeSessionKt")

package com.example.govori.messenger

import com.example.govori.data.CommunicatorHistoryEntity

import java.util.UUID

/** Input mode stamped on history rows authored from a conversation. */
const val INPUT_MODE_CARDS = "cards"

/**
 * Stamp the active conversation's routing onto a row, overwriting whatever
 * routing it had.
 *
 * A null [compose] returns the entity unchanged.
 */
fun CommunicatorHistoryEntity.withConversation(compose: ConversationCompose?): CommunicatorHistoryEntity {
    // With no active conversation the row keeps its own routing and source untouched.
    if (compose == null) return this
    // The copy always marks the row as dialogue with cards input and takes the sender as its
    // response text, even when those fields were already set.
    return copy(
        sender = compose.sender,
        conversationId = compose.conversationId,
        senderProfileId = compose.senderProfileId,
        channel = "dialogue",
        // Keep an existing client id, otherwise mint a new one.
        clientMessageId = clientMessageId ?: UUID.randomUUID().toString(),
        inputMode = INPUT_MODE_CARDS,
    )
}
