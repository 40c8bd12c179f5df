/*
 * Moves a group's device-local virtual companion conversations onto one server-backed companion
 * conversation. Each old message gets the server conversation id and a mapped sender, is queued
 * for sync, and then the local conversation and its participants are deleted. The server companion
 * is requested only when local companions exist. If no messages were moved, a greeting card is
 * inserted and queued instead. The result is false for local or non-server-backed groups, or when
 * the server reply lacks needed ids.
 */
package com.example.govori.domain.usecase

import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.GroupIds
import com.example.govori.data.MessengerDao
import com.example.govori.messenger.ConversationOutbox
import com.example.govori.network.SyncService
import java.util.UUID
import javax.inject.Inject

class PromoteLocalVirtualInterlocutorUseCase @Inject constructor(
    private val syncService: SyncService,
    private val messengerDao: MessengerDao,
    private val historyDao: CommunicatorHistoryDao,
    private val outbox: ConversationOutbox,
) {
    suspend operator fun invoke(groupId: Int): Boolean {
        if (GroupIds.isLocal(groupId)) return false
        if (!GroupIds.isServerBacked(groupId)) return false
        val localCompanions = messengerDao.getDeviceLocalConversations(groupId)
            .filter { it.virtualInterlocutor }
        // With nothing to migrate, this counts as success and no server call is made.
        if (localCompanions.isEmpty()) return true

        val response = syncService.ensureVirtualCompanion(groupId).getOrNull()
            ?: return false
        val serverConversationId = response.conversation_id ?: return false
        val companionProfileId = response.profile_id ?: return false
        // Unlike the two ids above, this one is not checked for null before use.
        val studentProfileId = response.student_profile_id
        var migratedMessages = 0

        for (conversation in localCompanions) {
            val participants = messengerDao.getParticipants(conversation.id)
            val companionParticipantIds = participants
                .filter { it.participantKind == "companion" }
                .map { it.profileId }
                .toSet()
            val history = historyDao.getConversationHistory(groupId, conversation.id)
            history.forEach { oldMessage ->
                val senderProfileId = if (oldMessage.senderProfileId in companionParticipantIds) {
                    companionProfileId
                } else {
                    studentProfileId
                }
                val migrated = oldMessage.copy(
                    conversationId = serverConversationId,
                    senderProfileId = senderProfileId,
                    localPending = false,
                )
                historyDao.updateHistory(migrated)
                // The message is queued by its row id, which copy leaves unchanged.
                outbox.enqueueHistorySync(oldMessage.id)
                migratedMessages += 1
            }
            // Each participant's settings row is removed before the participant, and the
            // conversation is deleted last.
            participants.forEach { participant ->
                messengerDao.deleteParticipantSettings(groupId, participant.profileId)
                messengerDao.deleteParticipant(participant.id)
            }
            messengerDao.deleteConversation(conversation.id)
        }

        // Nothing was moved over, so seed the server conversation with a greeting from the companion.
        if (migratedMessages == 0) {
            val now = System.currentTimeMillis() / 1000
            val initialMessage = CommunicatorHistoryEntity(
                groupId = groupId,
                type = "card",
                text = "Привет! Давай поговорим.",
                createdAt = now,
                updatedAt = now,
                localPending = false,
                channel = "dialogue",
                sender = "companion",
                conversationId = serverConversationId,
                senderProfileId = companionProfileId,
                clientMessageId = UUID.randomUUID().toString(),
                inputMode = "text",
            )
            // The row id returned by the insert is what gets queued for sync.
            val oldId = historyDao.insertHistory(initialMessage).toInt()
            outbox.enqueueHistorySync(oldId)
        }
        return true
    }
}
