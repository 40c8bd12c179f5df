/*
 * Implements ConversationMessagesApi by forwarding each call to SyncService and returning its
 * Result unchanged, with no retry, caching or error mapping of its own. Only updateMessage does
 * more than forward: it turns the messenger's DialogueCard and DialogueQuickReply models into a
 * DialogueMessagePatchRequest before sending, so network DTO types stay out of callers of this
 * interface.
 */
package com.example.govori.messenger

import com.example.govori.network.ConversationMessageCardDto
import com.example.govori.network.ConversationMessageDto
import com.example.govori.network.DialogueMessagePatchRequest
import com.example.govori.network.DialogueQuickReplyDto
import com.example.govori.network.MessageReceiptChange
import com.example.govori.network.SyncService

class SyncServiceConversationMessagesApi(
    private val syncService: SyncService,
) : ConversationMessagesApi {
    override suspend fun fetch(
        groupId: Int,
        conversationId: Int,
    ): Result<List<ConversationMessageDto>> {
        return syncService.getConversationMessages(groupId, conversationId)
    }

    override suspend fun postReceipts(
        groupId: Int,
        conversationId: Int,
        messageIds: List<Int>,
        profileId: Int?,
    ): Result<List<MessageReceiptChange>> {
        return syncService.postConversationReceipts(groupId, conversationId, messageIds, profileId)
    }

    override suspend fun updateMessage(
        groupId: Int,
        conversationId: Int,
        serverId: Int,
        actingProfileId: Int?,
        text: String,
        cards: List<DialogueCard>,
        quickReplies: List<DialogueQuickReply>?,
    ): Result<ConversationMessageDto> {
        // The message's serverId is sent as msgId, and the body always carries text, cards and
        // quick replies together, even when only one of them is edited.
        return syncService.updateConversationMessage(
            groupId = groupId,
            conversationId = conversationId,
            msgId = serverId,
            actingProfileId = actingProfileId,
            body =
                DialogueMessagePatchRequest(
                    text = text,
                    cards = cards.map { it.toCardDto() },
                    quick_replies =
                        quickReplies.orEmpty().map { reply ->
                            DialogueQuickReplyDto(
                                reply.text,
                                reply.cards.map { it.toCardDto() },
                            )
                        },
                ),
        )
    }

    override suspend fun deleteMessage(
        groupId: Int,
        conversationId: Int,
        serverId: Int,
        actingProfileId: Int?,
    ): Result<Unit> {
        return syncService.deleteConversationMessage(groupId, conversationId, serverId, actingProfileId)
    }

    /**
     * Copies only cardId and name into the DTO, so any other data a DialogueCard holds is not
     * sent.
     */
    private fun DialogueCard.toCardDto(): ConversationMessageCardDto {
        return ConversationMessageCardDto(cardId, name)
    }
}
