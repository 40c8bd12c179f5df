/*
 * Reads and writes the messages of one dialogue, split by kind of conversation. Device-local
 * virtual dialogues live only in local history: sends, edits and deletes touch the database and
 * never sync. Server-backed groups write new and feed-edited rows as pending and hand their ids to
 * the outbox, while message edits and deletes call the API first and then mirror the server result
 * locally, translating card ids between local and backend numbering. Write methods return null on
 * success or a user-facing error string. Delivery acknowledgements share a mutex-guarded in-flight
 * set so overlapping calls do not post the same ids.
 */
package com.example.govori.messenger

import com.example.govori.data.CardDao
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.GroupIds
import com.example.govori.data.MessengerDao
import com.example.govori.data.toEntity
import com.example.govori.utils.HistoryComboCard
import com.example.govori.utils.buildHistoryComboKey
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Сообщения диалога: виртуальные — локально, серверные группы — через API и локальную историю.
 */
class MessengerConversationRepository(
    private val historyDao: CommunicatorHistoryDao,
    private val messengerDao: MessengerDao,
    private val cardDao: CardDao,
    private val api: ConversationMessagesApi,
    private val outbox: ConversationOutbox,
) {
    /**
     * Ids reserved by an acknowledgeDelivery call that has not finished yet. They are added under
     * ackMutex before any network call and removed in its finally block, so a concurrent call does
     * not pick them again.
     */
    private val ackInFlight = mutableSetOf<Int>()
    /**
     * Held only while reading read ids and updating ackInFlight, never across the API calls.
     */
    private val ackMutex = Mutex()

    /**
     * The virtual check runs first, so virtual dialogues take the history-only path before the
     * server-backed test. Non-server groups or non-positive ids get a single empty list. Otherwise
     * combine emits once both history and receipt summaries have produced a value, then again on
     * every change of either.
     */
    fun observeMessages(groupId: Int, conversationId: Int): Flow<List<ConversationMessage>> =
        when {
            isLocalVirtual(groupId, conversationId) ->
                MessagesBuildFlow(historyDao.observeConversationHistory(groupId, conversationId))
            !GroupIds.isServerBacked(groupId) || conversationId <= 0 -> flowOf(emptyList())
            else ->
                combine(
                    historyDao.observeConversationHistory(groupId, conversationId),
                    messengerDao.observeReceiptSummaries(conversationId),
                    ::combineConversationMessages,
                )
        }

    /** Голоса участников из настроек группы. */
    fun observeParticipantVoices(groupId: Int): Flow<ParticipantVoices> {
        // Groups that are neither server-backed nor local get empty voices without a database
        // query.
        if (!GroupIds.isServerBacked(groupId) && !GroupIds.isLocal(groupId)) {
            return flowOf(ParticipantVoices())
        }
        return messengerDao.observeGroupParticipantSettings(groupId)
            .map { rows ->
                ParticipantVoices(
                    byProfileId = rows.mapNotNull { settings ->
                        // Blank or whitespace-only voice ids are dropped, so only usable voices
                        // reach the map.
                        val voiceId = settings.voiceId?.trim()?.takeIf { it.isNotEmpty() }
                            ?: return@mapNotNull null
                        // toMap keeps the last row when two settings share a profileId.
                        settings.profileId to ParticipantVoice(settings.voiceProvider, voiceId)
                    }.toMap(),
                )
            }
    }

    /**
     * Uses the same branch order as observeMessages, with a different row wrapper for virtual
     * dialogues.
     */
    fun observeConversation(groupId: Int, conversationId: Int): Flow<ConversationRow?> =
        when {
            isLocalVirtual(groupId, conversationId) ->
                VirtualInterlocutorRowFlow(messengerDao.observeConversation(conversationId))
            !GroupIds.isServerBacked(groupId) || conversationId <= 0 -> flowOf(null)
            else ->
                ConversationRowFlow(messengerDao.observeConversation(conversationId))
        }

    /**
     * The write paths use this stricter check: the id must be device-local, the row must exist,
     * belong to the same group and be flagged virtual. Any miss returns false, which sends the
     * caller down the server path.
     */
    private suspend fun isLocalVirtualDialogue(groupId: Int, conversationId: Int): Boolean {
        if (!LocalVirtualInterlocutor.isDeviceLocalConversation(conversationId)) return false
        val entity = messengerDao.getConversation(conversationId) ?: return false
        return entity.groupId == groupId && entity.virtualInterlocutor
    }

    /**
     * Synchronous check used by the observe methods, which cannot suspend before building their
     * flow.
     */
    private fun isLocalVirtual(groupId: Int, conversationId: Int): Boolean =
        LocalVirtualInterlocutor.isVirtualConversation(groupId, conversationId)

    /**
     * Fetches straight from the API without storing anything; a failure passes through inside the
     * Result.
     */
    suspend fun loadReadOnlyMessages(groupId: Int, conversationId: Int): Result<List<ConversationMessage>> =
        api.fetch(groupId, conversationId).map { rows -> rows.map { ConversationMessage.fromDto(it) } }

    suspend fun sendText(
        groupId: Int,
        conversationId: Int,
        senderProfileId: Int?,
        sender: String,
        text: String,
    ): String? {
        val body = text.trim()
        // Blank input is ignored with a null result rather than an error, and a validation error
        // is returned as-is.
        if (body.isEmpty()) return null
        validateConversationText(body)?.let { return it }
        // Virtual dialogues are stored locally and never queued for sync, which is why
        // localPending is false for them.
        val localVirtual = isLocalVirtualDialogue(groupId, conversationId)
        // A non-virtual dialogue in a group without server backing cannot be sent.
        if (!localVirtual && !GroupIds.isServerBacked(groupId)) {
            return LOCAL_GROUP_ERROR
        }
        // Timestamps are stored in seconds, not milliseconds.
        val now = System.currentTimeMillis() / 1000L
        // The returned row id is converted to Int because the outbox queues by history id.
        val historyId = historyDao.insertHistory(
            CommunicatorHistoryEntity(
                groupId = groupId,
                type = "card",
                isPhrase = false,
                text = body,
                createdAt = now,
                updatedAt = now,
                localPending = !localVirtual,
                channel = "dialogue",
                sender = sender,
                conversationId = conversationId,
                senderProfileId = senderProfileId,
                clientMessageId = UUID.randomUUID().toString(),
                inputMode = INPUT_MODE_TEXT,
            ),
        ).toInt()
        // Virtual rows stop here; only server rows reach the outbox.
        if (localVirtual) return null
        outbox.enqueueHistorySync(historyId)
        return null
    }

    suspend fun sendDraft(
        groupId: Int,
        conversationId: Int?,
        senderProfileId: Int?,
        sender: String,
        payload: DialogueSendPayload,
        inputMode: String = INPUT_MODE_TEXT,
        setId: Int? = null,
        inReplyToLocalId: Int? = null,
    ): String? {
        val body = payload.text.trim()
        // A message with blank text but at least one card still goes through.
        if (body.isEmpty() && payload.cards.isEmpty()) return null
        validateConversationText(body)?.let { return it }
        val localVirtual = conversationId != null && isLocalVirtualDialogue(groupId, conversationId)
        val server = !localVirtual && GroupIds.isServerBacked(groupId)
        // With a null conversationId the error check is skipped, so a draft in a non-server group
        // is stored with localPending false and never queued.
        if (conversationId != null && !localVirtual && !server) {
            return LOCAL_GROUP_ERROR
        }
        // Question-mark cards only affect the type, phrase flag and id list; comboKey and
        // cardsSnapshot still use the full payload. Example: A(id 5), ?, B(id 7) gives two cards,
        // so type "phrase" and cardIdsCsv "5,7", with all three in the snapshot.
        val cards = payload.cards.filterNot(DialogueCard::isQuestionMark)
        val now = System.currentTimeMillis() / 1000L
        val historyId = historyDao.insertHistory(
            CommunicatorHistoryEntity(
                groupId = groupId,
                setId = setId,
                type = if (cards.size > 1) "phrase" else "card",
                isPhrase = cards.size > 1,
                isManuallyEdited = true,
                text = body,
                cardIdsCsv = cards.mapNotNull(DialogueCard::cardId).joinToString(","),
                createdAt = now,
                updatedAt = now,
                localPending = server,
                channel = "dialogue",
                sender = sender,
                comboKey = buildHistoryComboKey(
                    payload.cards.map { HistoryComboCard(it.cardId, it.name) },
                ),
                cardsSnapshot = dialogueCardsToJson(payload.cards),
                quickReplies = dialogueQuickRepliesToJson(payload.quickReplies),
                conversationId = conversationId,
                senderProfileId = senderProfileId,
                clientMessageId = UUID.randomUUID().toString(),
                inReplyToLocalId = inReplyToLocalId,
                inputMode = inputMode,
            ),
        ).toInt()
        // Only server-backed rows are queued.
        if (!server) return null
        outbox.enqueueHistorySync(historyId)
        return null
    }

    /**
     * Validates the text as given, while editHistoryRecord stores it trimmed; the edit is always
     * marked pending and queued.
     */
    suspend fun editFeedMessage(historyId: Int, payload: DialogueSendPayload): String? {
        validateConversationText(payload.text)?.let { return it }
        return editHistoryRecord(historyId, payload, queueSync = true)
    }

    private suspend fun editHistoryRecord(
        historyId: Int,
        payload: DialogueSendPayload,
        queueSync: Boolean,
    ): String? {
        // A missing row yields EDIT_FAILED and nothing is written.
        val existing = historyDao.getHistoryById(historyId)
            ?: return EDIT_FAILED
        val body = payload.text.trim()
        // Question-mark cards and cards without an id are left out of the csv.
        val cardIds = payload.cards.filterNot(DialogueCard::isQuestionMark).mapNotNull(DialogueCard::cardId)
            .joinToString(",")
        // copy keeps the row's other fields, such as conversationId and clientMessageId,
        // unchanged.
        historyDao.updateHistory(
            existing.copy(
                isManuallyEdited = true,
                text = body,
                cardIdsCsv = cardIds,
                cardsSnapshot = dialogueCardsToJson(payload.cards),
                quickReplies = dialogueQuickRepliesToJson(payload.quickReplies),
                updatedAt = System.currentTimeMillis() / 1000L,
                localPending = queueSync,
                comboKey = buildHistoryComboKey(
                    payload.cards.map { HistoryComboCard(it.cardId, it.name) },
                ),
            ),
        )
        // Local-only edits stop here without touching the outbox.
        if (!queueSync) return null
        outbox.enqueueHistorySync(historyId)
        return null
    }

    suspend fun editMessage(
        groupId: Int,
        conversationId: Int,
        message: ConversationMessage,
        actingProfileId: Int?,
        payload: DialogueSendPayload,
    ): String? {
        validateConversationText(payload.text)?.let { return it }
        // Virtual dialogues are edited locally and never synced.
        if (isLocalVirtualDialogue(groupId, conversationId)) {
            return editHistoryRecord(message.historyId, payload, queueSync = false)
        }
        // Without a serverId the message has not been confirmed by the server yet, so the
        // still-sending message is returned.
        val serverId = message.serverId ?: return DELETE_NOT_SENT_YET
        // Card ids, including those inside quick replies, are mapped to backend ids before the
        // request.
        val backendCards = payload.cards.withBackendCardIds(groupId)
        val backendReplies = payload.quickReplies.map { reply ->
            reply.copy(cards = reply.cards.withBackendCardIds(groupId))
        }
        // On failure the exception message is returned if non-blank, otherwise EDIT_FAILED, and
        // the local row stays as it was.
        val dto = api.updateMessage(
            groupId = groupId,
            conversationId = conversationId,
            serverId = serverId,
            actingProfileId = actingProfileId,
            text = payload.text,
            cards = backendCards,
            quickReplies = backendReplies,
        ).getOrElse { return it.message?.takeIf(String::isNotBlank) ?: EDIT_FAILED }
        // If the local row has vanished, the server edit still counts as success.
        val existing = historyDao.getHistoryById(message.historyId) ?: return null
        val dtoCards = dto.cards.orEmpty()
            .map { DialogueCard(cardId = it.card_id, name = it.name.orEmpty(), image = it.image) }
            .let { it.toLocalCards(groupId) }
        // The server's quick replies are serialized back to a string and parsed with the same
        // parser used elsewhere.
        val dtoReplies = parseDialogueQuickReplies(dto.quick_replies?.toString())
            .map { reply -> reply.copy(cards = reply.cards.toLocalCards(groupId)) }
        // The local row is overwritten from the server response, and localPending is left alone
        // because the server already has this version.
        historyDao.updateHistory(
            existing.copy(
                isManuallyEdited = true,
                text = dto.text ?: "",
                updatedAt = System.currentTimeMillis() / 1000L,
                cardsSnapshot = dialogueCardsToJson(dtoCards),
                quickReplies = dialogueQuickRepliesToJson(dtoReplies),
                cardIdsCsv = dtoCards
                    .filterNot(DialogueCard::isQuestionMark)
                    .mapNotNull(DialogueCard::cardId)
                    .joinToString(","),
                comboKey = buildHistoryComboKey(dtoCards.map { HistoryComboCard(it.cardId, it.name) }),
            ),
        )
        return null
    }

    suspend fun deleteMessage(
        groupId: Int,
        conversationId: Int,
        message: ConversationMessage,
        actingProfileId: Int?,
    ): String? {
        // Virtual deletes only remove the local row; a non-positive historyId means there is no
        // row to remove.
        if (isLocalVirtualDialogue(groupId, conversationId)) {
            if (message.historyId > 0) historyDao.deleteHistoryById(message.historyId)
            return null
        }
        // The server delete must succeed before the local row is removed; on failure the row stays
        // and an error string is returned.
        val serverId = message.serverId ?: return DELETE_NOT_SENT_YET
        api.deleteMessage(groupId, conversationId, serverId, actingProfileId).getOrElse {
            return it.message?.takeIf(String::isNotBlank) ?: DELETE_FAILED
        }
        if (message.historyId > 0) historyDao.deleteHistoryById(message.historyId)
        return null
    }

    /**
     * Looks up the card by local id and takes its backendId; failing that, treats the id as
     * already being a backend id. Example: local 12 with backendId 40 becomes 40; if neither
     * lookup finds a card, cardId becomes null.
     */
    private suspend fun List<DialogueCard>.withBackendCardIds(groupId: Int): List<DialogueCard> =
        map { card ->
            val localId = card.cardId ?: return@map card
            val backendId = cardDao.getCardById(localId)?.backendId
                ?: cardDao.getByBackendId(groupId, localId)?.backendId
            card.copy(cardId = backendId)
        }

    /**
     * Cards without an id pass through untouched; unknown backend ids become null.
     */
    private suspend fun List<DialogueCard>.toLocalCards(groupId: Int): List<DialogueCard> =
        map { card ->
            val backendId = card.cardId ?: return@map card
            val localId = localCardId(groupId, backendId)
            card.copy(cardId = localId)
        }

    /**
     * Backend lookup comes first; the fallback accepts a local card with the same number only if
     * its own backendId matches, so an unrelated local row with that id is not picked.
     */
    private suspend fun localCardId(groupId: Int, backendId: Int): Int? =
        cardDao.getByBackendId(groupId, backendId)?.id
            ?: cardDao.getCardById(backendId)?.takeIf { it.backendId == backendId }?.id

    /** Отправляет отметки о доставке пачками и сохраняет ответ сервера; возвращает число сохранённых отметок. */
    suspend fun acknowledgeDelivery(
        groupId: Int,
        conversationId: Int,
        canPost: Boolean,
        viewerProfileId: Int?,
        messages: List<ConversationMessage>,
    ): Int {
        // Nothing is sent for non-server groups, non-positive conversations, viewers who cannot
        // post or unknown viewers.
        if (!GroupIds.isServerBacked(groupId) || conversationId <= 0) return 0
        if (!canPost || viewerProfileId == null) return 0
        // Targets are picked and reserved in one locked step, so two overlapping calls cannot both
        // choose the same id.
        val toAck = ackMutex.withLock {
            val readIds = messengerDao.getReadHistoryIds(conversationId, viewerProfileId).toSet()
            pickReceiptTargets(messages, viewerProfileId, readIds, ackInFlight).also { ids ->
                ackInFlight.addAll(ids)
            }
        }
        if (toAck.isEmpty()) return 0
        var stored = 0
        try {
            // A failed batch is skipped with continue and the remaining batches are still sent;
            // there is no retry here.
            for (batch in receiptBatches(toAck)) {
                val response = api.postReceipts(groupId, conversationId, batch, viewerProfileId)
                    .getOrElse { continue }
                // Each returned receipt is merged with any stored row and upserted, so stored
                // counts receipts the server returned, not ids sent.
                response.forEach { dto ->
                    val existing = messengerDao.getReceiptById(dto.id)
                    messengerDao.upsertReceipt(dto.toEntity(groupId, existing))
                    stored++
                }
            }
        } finally {
            // Runs even on an exception, so a later call can acknowledge these ids again.
            ackMutex.withLock {
                ackInFlight.removeAll(toAck)
            }
        }
        return stored
    }

    /**
     * Error strings are returned to callers as the nullable result of the write methods;
     * INPUT_MODE_TEXT is the default input mode.
     */
    private companion object {
        const val DELETE_FAILED = "Не удалось удалить сообщение."
        const val DELETE_NOT_SENT_YET = "Сообщение ещё отправляется, попробуйте через мгновение."
        const val EDIT_FAILED = "Не удалось изменить сообщение."
        const val EDIT_NOT_SENT_YET = "Сообщение ещё отправляется, попробуйте через мгновение."
        const val LOCAL_GROUP_ERROR = "Диалоги доступны только у группы на сервере."
        const val INPUT_MODE_TEXT = "text"
    }
}
