/*
 * Reads and writes communicator history rows, each scoped by groupId. Rows with isDirty = 1 are
 * returned by getPendingHistory until markHistorySynced clears the flag and records their backend
 * id. The conversation queries hide soft-deleted rows and share one newest-first order, either
 * observed as a Flow or fetched once.
 */
package com.example.govori.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CommunicatorHistoryDao {
    /**
     * Returns the new local rowid; with Room's default ABORT strategy, a conflicting insert throws
     * instead of replacing the row.
     */
    @Insert
    suspend fun insertHistory(history: CommunicatorHistoryEntity): Long

    @Update
    suspend fun updateHistory(history: CommunicatorHistoryEntity)

    @Query("SELECT * FROM communicator_history WHERE id = :id")
    suspend fun getHistoryById(id: Int): CommunicatorHistoryEntity?

    @Query("SELECT * FROM communicator_history WHERE groupId = :groupId AND backendId = :backendId")
    suspend fun getHistoryByBackendId(groupId: Int, backendId: Int): CommunicatorHistoryEntity?

    @Query("SELECT * FROM communicator_history WHERE groupId = :groupId AND clientMessageId = :clientMessageId")
    suspend fun getHistoryByClientMessageId(groupId: Int, clientMessageId: String): CommunicatorHistoryEntity?

    @Query("SELECT * FROM communicator_history WHERE groupId = :groupId AND comboKey = :comboKey LIMIT 1")
    suspend fun getHistoryByComboKey(groupId: Int, comboKey: String): List<CommunicatorHistoryEntity>

    /**
     * Unlike the conversation queries, this includes soft-deleted rows and orders only by
     * createdAt.
     */
    @Query("SELECT * FROM communicator_history WHERE groupId = :groupId ORDER BY createdAt DESC")
    fun getAllHistory(groupId: Int): Flow<List<CommunicatorHistoryEntity>>

    /**
     * COALESCE sorts a row without createdAt by its updatedAt, and a row with neither as 0, so it
     * comes last; id DESC orders ties newest-inserted first.
     */
    @Query(
        "SELECT * FROM communicator_history " +
            "WHERE groupId = :groupId AND conversationId = :conversationId AND deletedAt IS NULL " +
            "ORDER BY COALESCE(createdAt, updatedAt, 0) DESC, id DESC"
    )
    fun observeConversationHistory(groupId: Int, conversationId: Int): Flow<List<CommunicatorHistoryEntity>>

    /**
     * Same filter and order as observeConversationHistory, read once and capped at the 50 newest
     * rows.
     */
    @Query(
        "SELECT * FROM communicator_history " +
            "WHERE groupId = :groupId AND conversationId = :conversationId AND deletedAt IS NULL " +
            "ORDER BY COALESCE(createdAt, updatedAt, 0) DESC, id DESC LIMIT 50"
    )
    suspend fun getConversationHistory(groupId: Int, conversationId: Int): List<CommunicatorHistoryEntity>

    @Query("SELECT * FROM communicator_history WHERE groupId = :groupId ORDER BY id DESC")
    suspend fun getAllHistoryList(groupId: Int): List<CommunicatorHistoryEntity>

    @Query("SELECT * FROM communicator_history WHERE groupId = :groupId AND isDirty = 1")
    suspend fun getPendingHistory(groupId: Int): List<CommunicatorHistoryEntity>

    /**
     * Clearing isDirty here is what drops the row out of getPendingHistory; updatedAt takes the
     * caller's Long value.
     */
    @Query("UPDATE communicator_history SET backendId = :backendId, isDirty = 0, updatedAt = :updatedAt WHERE id = :localId")
    suspend fun markHistorySynced(localId: Int, backendId: Int, updatedAt: Long)

    /**
     * Counts the non-deleted history rows of each group.
     */
    @Query("SELECT groupId AS groupId, COUNT(*) AS cnt FROM communicator_history WHERE deletedAt IS NULL GROUP BY groupId")
    suspend fun countHistoryByGroup(): List<GroupHistoryCount>

    @Query("DELETE FROM communicator_history WHERE groupId = :groupId")
    suspend fun deleteAllHistoryForGroup(groupId: Int)

    @Query("UPDATE communicator_history SET groupId = :toGroupId WHERE groupId = :fromGroupId")
    suspend fun reassignGroup(fromGroupId: Int, toGroupId: Int)

    @Query("DELETE FROM communicator_history WHERE id = :id")
    suspend fun deleteHistoryById(id: Int)
}
