/*
 * Builds the conversation list for a group's device-local virtual interlocutor by combining
 * conversations from the messenger DAO with records from the history DAO into ConversationRow
 * values, and deletes those conversations with their dependent data. Both observe methods re-emit
 * whenever either source flow emits.
 */
package com.example.govori.messenger

import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.MessengerDao
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

class LocalVirtualInterlocutorRepository(
    private val messengerDao: MessengerDao,
    private val historyDao: CommunicatorHistoryDao
) {
    suspend fun ensure(groupId: Int): LocalVirtualInterlocutorIds? = ensureLocalVirtualInterlocutor(groupId, messengerDao)

    fun observeList(groupId: Int): Flow<List<ConversationRow>> {
        // With no ids for the group, a single empty list is emitted and neither DAO is queried.
        val ids = LocalVirtualInterlocutor.ids(groupId) ?: return flowOf(emptyList())
        // The self row is added ahead of the local rows before orderedForList runs.
        return combine(observeDeviceLocalRows(groupId), historyDao.getAllHistory(groupId)) { localRows, history ->
            listOf(selfRow(ids, history)).plus(localRows).orderedForList()
        }
    }

    fun observeDeviceLocalRows(groupId: Int): Flow<List<ConversationRow>> {
        return combine(
            messengerDao.observeConversations(groupId),
            historyDao.getAllHistory(groupId)
        ) { conversations, history ->
            conversations
                .filter { it.virtualInterlocutor && LocalVirtualInterlocutor.isDeviceLocalConversation(it.id) }
                .map { conversation -> conversation.toRow().withLastMessage(history, conversation.id) }
        }
    }

    suspend fun delete(groupId: Int) {
        val conversations = messengerDao.getDeviceLocalConversations(groupId)
        // For each conversation, its history rows are deleted one at a time. Each participant's
        // settings are deleted before the participant. The conversation row is removed last.
        conversations.forEach { conversation ->
            historyDao.getConversationHistory(groupId, conversation.id).forEach { historyDao.deleteHistoryById(it.id) }
            messengerDao.getParticipants(conversation.id).forEach { participant ->
                messengerDao.deleteParticipantSettings(groupId, participant.profileId)
                messengerDao.deleteParticipant(participant.id)
            }
            messengerDao.deleteConversation(conversation.id)
        }
    }

    private fun selfRow(ids: LocalVirtualInterlocutorIds, history: List<CommunicatorHistoryEntity>): ConversationRow {
        // Self-feed messages are the history entries with a null conversationId. The first one in
        // the DAO's order is used.
        val last = history.firstOrNull { it.conversationId == null }
        return ConversationRow(
            id = ids.selfConversationId,
            kind = ConversationKind.SELF,
            title = "Моя лента",
            avatarUrl = null,
            participants = emptyList(),
            unreadCount = 0,
            lastMessageText = last?.text.orEmpty(),
            lastMessageAt = last?.createdAt,
            canPost = true
        )
    }

    private fun ConversationRow.withLastMessage(history: List<CommunicatorHistoryEntity>, conversationId: Int): ConversationRow {
        // Only entries in the "dialogue" channel for this conversation count. With none, the text
        // becomes "" and the time null, replacing whatever toRow set.
        val last = history.firstOrNull { it.conversationId == conversationId && it.channel == "dialogue" }
            ?: return copy(lastMessageText = "", lastMessageAt = null)
        return copy(lastMessageText = last.text, lastMessageAt = last.createdAt)
    }
}
