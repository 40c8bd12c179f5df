/*
 * Stores billing usage events locally and tracks which ones have reached the backend. Rows are
 * inserted with syncedAt null, getPendingSync reads them oldest first, and markSynced stamps them
 * once sent. The Flow queries supply newest-first lists, either across all wallets or for one
 * walletScope.
 */
package com.example.govori.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BillingUsageEventDao {
    /**
     * With REPLACE, an event whose id already exists overwrites that row, while id 0 lets Room
     * generate a new key and return it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: BillingUsageEventEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(events: List<BillingUsageEventEntity>): List<Long>

    @Query(
        """
        SELECT * FROM billing_usage_events
        ORDER BY createdAt DESC
        LIMIT :limit
        """
    )
    fun getRecent(limit: Int = 50): Flow<List<BillingUsageEventEntity>>

    @Query(
        """
        SELECT * FROM billing_usage_events
        WHERE walletScope = :walletScope
        ORDER BY createdAt DESC
        LIMIT :limit
        """
    )
    fun getRecentByWalletScope(
        walletScope: String,
        limit: Int = 50
    ): Flow<List<BillingUsageEventEntity>>

    /**
     * Oldest first so that events are sent in the order they happened; LIMIT caps the size of one
     * batch.
     */
    @Query(
        """
        SELECT * FROM billing_usage_events
        WHERE syncedAt IS NULL
        ORDER BY createdAt ASC
        LIMIT :limit
        """
    )
    suspend fun getPendingSync(limit: Int = 100): List<BillingUsageEventEntity>

    @Query(
        """
        SELECT * FROM billing_usage_events
        WHERE syncedAt IS NULL
          AND walletScope = :walletScope
        ORDER BY createdAt ASC
        LIMIT :limit
        """
    )
    suspend fun getPendingSyncByWalletScope(
        walletScope: String,
        limit: Int = 100
    ): List<BillingUsageEventEntity>

    /**
     * COALESCE keeps a stored backendEventId when null is passed, so calling with only an id marks
     * the row synced without erasing it. The syncedAt default is taken at call time, and an
     * unknown id updates nothing.
     */
    @Query(
        """
        UPDATE billing_usage_events
        SET
            syncedAt = :syncedAt,
            backendEventId = COALESCE(:backendEventId, backendEventId)
        WHERE id = :id
        """
    )
    suspend fun markSynced(id: Long, syncedAt: Long = System.currentTimeMillis(), backendEventId: Int? = null)

    @Query("SELECT * FROM billing_usage_events WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): BillingUsageEventEntity?

    @Query("SELECT COUNT(*) FROM billing_usage_events")
    suspend fun countAll(): Int
}
