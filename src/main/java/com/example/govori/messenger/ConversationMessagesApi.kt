package com.example.govori.messenger

import com.example.govori.network.ConversationMessageDto
import com.example.govori.network.MessageReceiptChange

/**
 * Сетевой доступ к серверной истории диалога. Границей служит интерфейс, чтобы
 * оркестрация тестировалась поверх фейка, не поднимая Retrofit.
 */
interface ConversationMessagesApi {
    /** Все сообщения диалога. */
    suspend fun fetch(groupId: Int, conversationId: Int): Result<List<ConversationMessageDto>>

    /**
     * Изменить серверное сообщение: текст, карточки и цепочку быстрых ответов.
     * Успех — сохранённое сообщение.
     */
    suspend fun updateMessage(
        groupId: Int,
        conversationId: Int,
        serverId: Int,
        actingProfileId: Int?,
        text: String,
        cards: List<DialogueCard>,
        quickReplies: List<DialogueQuickReply>?
    ): Result<ConversationMessageDto>

    /** Удалить серверное сообщение. */
    suspend fun deleteMessage(groupId: Int, conversationId: Int, serverId: Int, actingProfileId: Int?): Result<Unit>

    /**
     * Отметить сообщения диалога как доставленные/прочитанные. Успех — обновлённые
     * позиции. Партии не больше [RECEIPT_BATCH_SIZE] штук: эту границу несёт
     * вызывающий, через [receiptBatches].
     */
    suspend fun postReceipts(
        groupId: Int,
        conversationId: Int,
        messageIds: List<Int>,
        profileId: Int?
    ): Result<List<MessageReceiptChange>>
}
