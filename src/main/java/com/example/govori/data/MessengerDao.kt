/*
 * Declares the queries for conversations, their participants, per-profile participant settings and
 * message receipts, all partitioned by an integer groupId. Most reads come in pairs with identical
 * SQL: a Flow variant that emits again when the queried tables change, and a suspend variant for
 * one-shot reads. Writes are REPLACE inserts or targeted UPDATE and DELETE statements. The two
 * default methods at the end run group-wide deletes or reassignments across all four tables inside
 * one transaction.
 */
package com.example.govori.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MessengerDao {
    /**
     * Conversations that have a lastMessageAt come first, because IS NULL evaluates to 0 for them.
     * They are ordered newest message first, with updatedAt and id as descending tie-breakers. For
     * example, lastMessageAt values of 500, 900 and NULL come out as 900, 500, NULL.
     */
    @Query("SELECT * FROM conversations WHERE groupId = :groupId ORDER BY lastMessageAt IS NULL ASC, lastMessageAt DESC, updatedAt DESC, id DESC")
    fun observeConversations(groupId: Int): Flow<List<ConversationEntity>>

    /**
     * This must stay identical to observeConversations so the one-shot list and the observed list
     * share the same order.
     */
    @Query("SELECT * FROM conversations WHERE groupId = :groupId ORDER BY lastMessageAt IS NULL ASC, lastMessageAt DESC, updatedAt DESC, id DESC")
    suspend fun getConversations(groupId: Int): List<ConversationEntity>

    /**
     * REPLACE deletes any conflicting row before inserting, so the stored row takes every column
     * from this entity.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertConversation(conversation: ConversationEntity)

    @Query("SELECT * FROM conversations WHERE id = :id LIMIT 1")
    fun observeConversation(id: Int): Flow<ConversationEntity?>

    @Query("SELECT * FROM conversations WHERE id = :id LIMIT 1")
    suspend fun getConversation(id: Int): ConversationEntity?

    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun deleteConversation(id: Int)

    /**
     * This hides a conversation without deleting it. observeConversations still returns the row,
     * but getListedConversationIds and getDeviceLocalConversations require inList = 1.
     */
    @Query("UPDATE conversations SET inList = 0 WHERE id = :id")
    suspend fun hideConversationFromList(id: Int)

    /**
     * The CASE maps 'self' to 0 and every other kind to 1, so the self participant comes first and
     * the rest follow in id order.
     */
    @Query("SELECT * FROM conversation_participants WHERE conversationId = :conversationId ORDER BY CASE participantKind WHEN 'self' THEN 0 ELSE 1 END ASC, id ASC")
    fun observeParticipants(conversationId: Int): Flow<List<ConversationParticipantEntity>>

    @Query("SELECT * FROM conversation_participants WHERE conversationId = :conversationId ORDER BY CASE participantKind WHEN 'self' THEN 0 ELSE 1 END ASC, id ASC")
    suspend fun getParticipants(conversationId: Int): List<ConversationParticipantEntity>

    @Query("SELECT * FROM conversation_participants WHERE groupId = :groupId ORDER BY conversationId ASC, id ASC")
    suspend fun getGroupParticipants(groupId: Int): List<ConversationParticipantEntity>

    @Query("SELECT * FROM messenger_participant_settings WHERE groupId = :groupId ORDER BY profileId ASC")
    fun observeGroupParticipantSettings(groupId: Int): Flow<List<MessengerParticipantSettingsEntity>>

    @Query("SELECT * FROM messenger_participant_settings WHERE groupId = :groupId ORDER BY profileId ASC")
    suspend fun getGroupParticipantSettings(groupId: Int): List<MessengerParticipantSettingsEntity>

    @Query("SELECT * FROM messenger_participant_settings WHERE groupId = :groupId AND profileId = :profileId LIMIT 1")
    suspend fun getParticipantSettings(groupId: Int, profileId: Int): MessengerParticipantSettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertParticipantSettings(settings: MessengerParticipantSettingsEntity)

    @Query("DELETE FROM messenger_participant_settings WHERE groupId = :groupId AND profileId = :profileId")
    suspend fun deleteParticipantSettings(groupId: Int, profileId: Int)

    @Query("DELETE FROM messenger_participant_settings WHERE groupId = :groupId")
    suspend fun deleteParticipantSettingsForGroup(groupId: Int)

    @Query("UPDATE messenger_participant_settings SET groupId = :toGroupId WHERE groupId = :fromGroupId")
    suspend fun reassignParticipantSettingsGroup(fromGroupId: Int, toGroupId: Int)

    @Query("SELECT * FROM conversation_participants WHERE id = :id LIMIT 1")
    suspend fun getParticipantById(id: Int): ConversationParticipantEntity?

    @Query("DELETE FROM conversation_participants WHERE id = :id")
    suspend fun deleteParticipant(id: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertParticipant(participant: ConversationParticipantEntity)

    @Query("SELECT * FROM message_receipts WHERE conversationId = :conversationId ORDER BY historyId ASC, participantId ASC")
    suspend fun getReceipts(conversationId: Int): List<MessageReceiptEntity>

    @Query("SELECT * FROM message_receipts WHERE id = :id LIMIT 1")
    suspend fun getReceiptById(id: Int): MessageReceiptEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReceipt(receipt: MessageReceiptEntity)

    /**
     * Groups receipts by message and ignores rows whose historyId is 0 or below. participantCount
     * counts every receipt row for the message, readCount counts rows with readAt > 0, and
     * lastReadAt is the latest such readAt, or NULL when none has been read. For example, three
     * receipts with readAt 0, 120 and 150 give participantCount 3, readCount 2 and lastReadAt 150.
     */
    @Query(
        """
        SELECT
            MIN(historyId) AS historyId,
            COUNT(*) AS participantCount,
            SUM(CASE WHEN readAt > 0 THEN 1 ELSE 0 END) AS readCount,
            MAX(CASE WHEN readAt > 0 THEN readAt ELSE NULL END) AS lastReadAt
        FROM message_receipts
        WHERE conversationId = :conversationId
          AND historyId > 0
        GROUP BY historyId
        ORDER BY historyId ASC
        """,
    )
    fun observeReceiptSummaries(conversationId: Int): Flow<List<MessageReceiptSummary>>

    @Query(
        """
        SELECT
            MIN(historyId) AS historyId,
            COUNT(*) AS participantCount,
            SUM(CASE WHEN readAt > 0 THEN 1 ELSE 0 END) AS readCount,
            MAX(CASE WHEN readAt > 0 THEN readAt ELSE NULL END) AS lastReadAt
        FROM message_receipts
        WHERE conversationId = :conversationId
          AND historyId > 0
        GROUP BY historyId
        ORDER BY historyId ASC
        """,
    )
    suspend fun getReceiptSummaries(conversationId: Int): List<MessageReceiptSummary>

    /**
     * Uses the same recency order as observeConversations but returns only listed rows.
     * Conversations of kind 'local_government' are placed ahead of all others regardless of their
     * timestamps.
     */
    @Query("SELECT id FROM conversations WHERE groupId = :groupId AND inList = 1 ORDER BY CASE WHEN kind = 'local_government' THEN 0 ELSE 1 END ASC, lastMessageAt IS NULL ASC, lastMessageAt DESC, updatedAt DESC, id DESC")
    suspend fun getListedConversationIds(groupId: Int): List<Int>

    /**
     * The join can match several participants per conversation, so DISTINCT collapses them to one
     * row each. A conversation qualifies when at least one participant in the same group has the
     * kind 'primary' or 'secondary'.
     */
    @Query(
        """
        SELECT DISTINCT c.*
        FROM conversations c
        INNER JOIN conversation_participants cp ON cp.conversationId = c.id
        WHERE c.groupId = :groupId
          AND c.kind = 'local_government'
          AND c.inList = 1
          AND cp.groupId = :groupId
          AND cp.participantKind IN ('primary', 'secondary')
        ORDER BY c.id DESC
        """,
    )
    suspend fun getDeviceLocalConversations(
        groupId: Int,
    ): List<ConversationEntity>

    /**
     * DISTINCT returns each message this profile has read in the conversation once, even when
     * several receipt rows match it.
     */
    @Query(
        """
        SELECT DISTINCT historyId
        FROM message_receipts
        WHERE conversationId = :conversationId
          AND participantProfileId = :profileId
          AND historyId > 0
          AND readAt > 0
        """,
    )
    suspend fun getReadHistoryIds(
        conversationId: Int,
        profileId: Int,
    ): List<Int>

    @Query("UPDATE conversations SET groupId = :toGroupId WHERE groupId = :fromGroupId")
    suspend fun reassignConversationsGroup(
        fromGroupId: Int,
        toGroupId: Int,
    )

    @Query("UPDATE conversation_participants SET groupId = :toGroupId WHERE groupId = :fromGroupId")
    suspend fun reassignParticipantsGroup(
        fromGroupId: Int,
        toGroupId: Int,
    )

    @Query("DELETE FROM conversation_participants WHERE groupId = :groupId")
    suspend fun deleteParticipantsForGroup(groupId: Int)

    @Query("UPDATE message_receipts SET groupId = :toGroupId WHERE groupId = :fromGroupId")
    suspend fun reassignReceiptsGroup(
        fromGroupId: Int,
        toGroupId: Int,
    )

    @Query("DELETE FROM message_receipts WHERE groupId = :groupId")
    suspend fun deleteReceiptsForGroup(groupId: Int)

    @Query("DELETE FROM conversations WHERE groupId = :groupId")
    suspend fun deleteConversationsForGroup(groupId: Int)

    @Transaction
    suspend fun deleteAllForGroup(groupId: Int) {
        deleteReceiptsForGroup(groupId)
        deleteParticipantsForGroup(groupId)
        deleteParticipantSettingsForGroup(groupId)
        deleteConversationsForGroup(groupId)
    }

    /**
     * All four UPDATEs run in one transaction, so a failure leaves no table moved to the new
     * group. Rows that already belong to toGroupId stay where they are and end up alongside the
     * moved rows.
     */
    @Transaction
    suspend fun reassignGroup(
        fromGroupId: Int,
        toGroupId: Int,
    ) {
        reassignConversationsGroup(fromGroupId, toGroupId)
        reassignParticipantsGroup(fromGroupId, toGroupId)
        reassignParticipantSettingsGroup(fromGroupId, toGroupId)
        reassignReceiptsGroup(fromGroupId, toGroupId)
    }
}
