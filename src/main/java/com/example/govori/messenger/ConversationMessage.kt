package com.example.govori.messenger

import com.example.govori.data.MessageReceiptSummary
import com.example.govori.data.parseSyncTimestamp
import com.example.govori.network.ConversationMessageDto

data class ConversationMessage(
    val key: Int,
    val historyId: Int,
    val serverId: Int? = null,
    val text: String,
    val cardIds: List<Int>,
    val cardLabels: List<String>,
    val cards: List<DialogueCard> = emptyList(),
    val quickReplies: List<DialogueQuickReply> = emptyList(),
    val inReplyToId: Int? = null,
    val inReplyToLocalId: Int? = null,
    val senderProfileId: Int?,
    val sender: String,
    val createdAt: Long,
    val isPending: Boolean,
    val receipt: MessageReceiptSummary? = null
) {
    /**
     * True if any card is a question mark, or if "?" appears anywhere in the text, even mid-word.
     */
    val isQuestion: Boolean
        get() = cards.any { it.isQuestionMark } || text.contains("?")

    /**
     * Passes the card check so the question mark is added to the text only as that helper decides.
     */
    val displayText: String
        get() = ensureDialogueQuestionMark(text, cards.any { it.isQuestionMark })

    companion object {
        // Server messages have no local history row, so historyId is 0. cardIds is always empty,
        // and cardLabels drops blank names, so it can be shorter than cards. Each card gets key
        // "remote-<index>" and its list position as text anchor. A missing or unparsable
        // created_at becomes 0, and a missing sender becomes "user".
        fun fromDto(dto: ConversationMessageDto): ConversationMessage {
            return ConversationMessage(
                key = dto.id,
                historyId = 0,
                serverId = dto.id,
                text = dto.text ?: "",
                cardIds = emptyList(),
                cardLabels = dto.cards?.mapNotNull { it.name?.takeIf { name -> name.isNotBlank() } }
                    .orEmpty(),
                cards = dto.cards.orEmpty().mapIndexed { index, card ->
                    DialogueCard(
                        cardId = card.card_id,
                        name = card.name.orEmpty(),
                        image = card.image,
                        key = "remote-$index",
                        textAnchor = index
                    )
                },
                quickReplies = parseDialogueQuickReplies(dto.quick_replies?.toString()),
                inReplyToId = dto.in_reply_to_id,
                senderProfileId = dto.sender_profile_id,
                sender = dto.sender ?: "user",
                createdAt = parseSyncTimestamp(dto.created_at) ?: 0L,
                // С сервера сообщение пришло — значит, уже отправлено.
                isPending = false
            )
        }
    }
}
