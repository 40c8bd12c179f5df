/*
 * Room access to a per-group outbox queue of events. Reads return events oldest first by
 * created_at, and due reads also require next_attempt_at at or before the given time. Failures are
 * recorded through attempt counts, errors and a later retry time.
 */
package com.example.govori.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface OutboxDao {
    /**
     * Returns the row id of the inserted event.
     */
    @Insert
    suspend fun insert(event: OutboxEventEntity): Long

    @Query(
        "SELECT * FROM outbox_events WHERE group_id = :groupId AND next_attempt_at <= :now " +
            "ORDER BY created_at ASC LIMIT 1"
    )
    /**
     * Null when no event in the group is due yet.
     */
    suspend fun getNextDue(groupId: Int, now: Long): OutboxEventEntity?

    @Query(
        "SELECT * FROM outbox_events WHERE group_id = :groupId AND type IN (:types) " +
            "ORDER BY created_at ASC"
    )
    suspend fun getByTypes(groupId: Int, types: List<String>): List<OutboxEventEntity>

    @Query(
        "SELECT COUNT(*) FROM outbox_events WHERE group_id = :groupId AND type = :type AND payload = :payload"
    )
    /**
     * Matches the payload text exactly, letting a caller detect an identical queued event.
     */
    suspend fun countPending(groupId: Int, type: String, payload: String): Int

    @Query("DELETE FROM outbox_events WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Leaves next_attempt_at unchanged, while scheduleRetry leaves attempts unchanged.
     */
    @Query("UPDATE outbox_events SET attempts = attempts + 1, last_error = :error WHERE id = :id")
    suspend fun incrementAttempts(id: Long, error: String?)

    @Query("UPDATE outbox_events SET next_attempt_at = :nextAttemptAt, last_error = :error WHERE id = :id")
    suspend fun scheduleRetry(id: Long, nextAttemptAt: Long, error: String?)

    @Query("SELECT COUNT(*) FROM outbox_events WHERE group_id = :groupId")
    suspend fun countAll(groupId: Int): Int

    @Query(
        "SELECT * FROM outbox_events WHERE group_id = :groupId ORDER BY created_at ASC LIMIT 1"
    )
    suspend fun getOldest(groupId: Int): OutboxEventEntity?

    @Query(
        "SELECT MIN(next_attempt_at) FROM outbox_events WHERE group_id = :groupId"
    )
    /**
     * MIN over an empty group gives null.
     */
    suspend fun getEarliestNextAttempt(groupId: Int): Long?

    @Query("DELETE FROM outbox_events WHERE group_id = :groupId")
    suspend fun deleteAllForGroup(groupId: Int)

    /**
     * Moves every event from one group to another.
     */
    @Query("UPDATE outbox_events SET group_id = :toGroupId WHERE group_id = :fromGroupId")
    suspend fun reassignGroup(fromGroupId: Int, toGroupId: Int)
}
