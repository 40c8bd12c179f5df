/*
 * Reads and writes the cards table. Its Flow queries supply live, sorted lists for one group that
 * hide trashed and unavailable cards, and its suspend methods handle single updates, usage
 * counting, soft deletion with restore, and custom sort values. Soft deletion only sets
 * deleted_at, so trash and restore toggle that column, while deleteCardById and deleteAllCards
 * remove rows for good.
 */
package com.example.govori.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CardDao {

    /**
     * COALESCE treats a null unavailable_now as available, so rows that never got the flag still
     * show. Ties in usage_count put newer ids first.
     */
    @Query(
        "SELECT * FROM cards " +
            "WHERE group_id = :groupId " +
            "AND deleted_at IS NULL " +
            "AND COALESCE(unavailable_now, 0) = 0 " +
            "ORDER BY usage_count DESC, id DESC"
    )
    fun getAllCards(groupId: Int): Flow<List<CardEntity>>

    @Query(
        "SELECT * FROM cards " +
            "WHERE group_id = :groupId " +
            "AND deleted_at IS NULL " +
            "AND COALESCE(unavailable_now, 0) = 0 " +
            "ORDER BY usage_count DESC, id DESC"
    )
    /**
     * One-shot snapshot with the same filter and order as getAllCards.
     */
    suspend fun getAllCardsList(groupId: Int): List<CardEntity>

    /**
     * Every card of the group that is not in the trash, unavailable ones included.
     */
    @Query("SELECT * FROM cards WHERE groupId = :groupId AND deletedAt IS NULL ORDER BY sortOrder ASC, id ASC")
    fun getAllLiveCards(groupId: Int): Flow<List<CardEntity>>

    /**
     * Returns every row, trashed and unavailable included, grouped by group_id.
     */
    @Query("SELECT * FROM cards ORDER BY group_id, id")
    suspend fun getAllCardsAcrossGroups(): List<CardEntity>

    @Query(
        "SELECT * FROM cards " +
            "WHERE group_id = :groupId " +
            "AND deleted_at IS NULL " +
            "AND COALESCE(unavailable_now, 0) = 0 " +
            "ORDER BY usage_count ASC, id DESC"
    )
    /**
     * Least-used cards come first, with newer ids first among equal counts.
     */
    fun getAllCardsDesc(groupId: Int): Flow<List<CardEntity>>

    /**
     * Trash view, most recently deleted first. deleted_at is written as a String, so the order
     * follows its text form.
     */
    @Query("SELECT * FROM cards WHERE group_id = :groupId AND deleted_at IS NOT NULL ORDER BY deleted_at DESC, id DESC")
    fun getDeletedCards(groupId: Int): Flow<List<CardEntity>>

    /**
     * Ignores deleted_at, so a trashed card is still returned.
     */
    @Query("SELECT * FROM cards WHERE id = :id")
    suspend fun getCardById(id: Int): CardEntity?

    @Query("SELECT * FROM cards WHERE group_id = :groupId AND server_id = :backendId LIMIT 1")
    suspend fun getByBackendId(groupId: Int, backendId: Int): CardEntity?

    @Query(
        "SELECT * FROM cards " +
            "WHERE group_id = :groupId " +
            "AND deleted_at IS NULL " +
            "AND COALESCE(unavailable_now, 0) = 0 " +
            "ORDER BY prd_sorted_order ASC"
    )
    /**
     * Ascending prd_sorted_order; any null values sort first in SQLite.
     */
    fun getCardsByCustomOrder(groupId: Int): Flow<List<CardEntity>>

    @Query(
        "SELECT * FROM cards " +
            "WHERE group_id = :groupId " +
            "AND deleted_at IS NULL " +
            "AND COALESCE(unavailable_now, 0) = 0 " +
            "ORDER BY prd_sorted_order DESC"
    )
    fun getCardsByCustomOrderDesc(groupId: Int): Flow<List<CardEntity>>

    @Query(
        "SELECT * FROM cards " +
            "WHERE group_id = :groupId " +
            "AND deleted_at IS NULL " +
            "AND COALESCE(unavailable_now, 0) = 0 " +
            "ORDER BY last_used_at ASC"
    )
    /**
     * Oldest last_used_at first, so the longest-unused cards lead.
     */
    fun getCardsByLastUsed(groupId: Int): Flow<List<CardEntity>>

    @Query(
        "SELECT * FROM cards " +
            "WHERE group_id = :groupId " +
            "AND deleted_at IS NULL " +
            "AND COALESCE(unavailable_now, 0) = 0 " +
            "ORDER BY last_used_at DESC"
    )
    /**
     * Most recently used cards first.
     */
    fun getCardsByLastUsedAsc(groupId: Int): Flow<List<CardEntity>>

    @Query(
        "SELECT * FROM cards " +
            "WHERE group_id = :groupId " +
            "AND deleted_at IS NULL " +
            "AND COALESCE(unavailable_now, 0) = 0 " +
            "ORDER BY usage_count DESC"
    )
    /**
     * No id tie-break here, so cards with equal counts come back in no fixed order.
     */
    fun getCardsByUsageCount(groupId: Int): Flow<List<CardEntity>>

    @Query(
        "SELECT * FROM cards " +
            "WHERE group_id = :groupId " +
            "AND deleted_at IS NULL " +
            "AND COALESCE(unavailable_now, 0) = 0 " +
            "ORDER BY usage_count ASC"
    )
    fun getCardsByUsageCountAsc(groupId: Int): Flow<List<CardEntity>>

    /**
     * Bumps the count and stamps the time of use in one statement, so the two never disagree. An
     * unknown id changes nothing.
     */
    @Query("UPDATE cards SET usage_count = usage_count + 1, last_used_at = :timestamp WHERE id = :cardId")
    suspend fun incrementUsage(cardId: Int, timestamp: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCard(card: CardEntity)

    /**
     * IGNORE leaves a conflicting row untouched, and Room then returns -1 instead of a new row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCardReturningId(card: CardEntity): Long

    @Update
    suspend fun updateCard(card: CardEntity)

    /**
     * Hard delete: unlike markDeleted, the row cannot be restored.
     */
    @Query("DELETE FROM cards WHERE id = :cardId")
    suspend fun deleteCardById(cardId: Int)

    @Query("DELETE FROM cards WHERE group_id = :groupId")
    suspend fun deleteAllCards(groupId: Int)

    @Query("UPDATE cards SET image_path = :imagePath WHERE id = :cardId")
    suspend fun updateCardImage(cardId: Int, imagePath: String)

    @Query("UPDATE cards SET thumb_path = :thumbPath WHERE id = :cardId")
    suspend fun updateCardThumb(cardId: Int, thumbPath: String)

    /**
     * Soft delete: the row stays but drops out of the filtered lists until restore clears
     * deleted_at.
     */
    @Query("UPDATE cards SET deleted_at = :deletedAt WHERE id = :cardId")
    suspend fun markDeleted(cardId: Int, deletedAt: String)

    @Query("UPDATE cards SET deleted_at = NULL WHERE id = :cardId")
    suspend fun restore(cardId: Int)

    /**
     * Moves all cards, trashed ones too, from one group to another in one statement.
     */
    @Query("UPDATE cards SET group_id = :toGroupId WHERE group_id = :fromGroupId")
    suspend fun reassignGroup(fromGroupId: Int, toGroupId: Int)

    @Query("UPDATE cards SET sync_version = :syncVersion WHERE id = :cardId")
    suspend fun raiseSyncVersion(cardId: Int, syncVersion: Int)


    /**
     * Writes a Long into prd_sorted_order; getMin and getMax read it back as Long.
     */
    @Query("UPDATE cards SET prd_sorted_order = :timestamp WHERE id = :cardId")
    suspend fun updateSortOrderByTimestamp(cardId: Int, timestamp: Long)

    /**
     * Setting true removes the card from every COALESCE-filtered list without moving it to the
     * trash.
     */
    @Query("UPDATE cards SET unavailable_now = :unavailable WHERE id = :cardId")
    suspend fun updateUnavailableNow(cardId: Int, unavailable: Boolean)

    /**
     * Counts every card of the group, trashed and unavailable ones included, and skips nulls. It
     * returns null when no value exists; for example, values 5, 9 and null give 5.
     */
    @Query("SELECT MIN(prd_sorted_order) FROM cards WHERE group_id = :groupId")
    suspend fun getMinSortOrder(groupId: Int): Long?

    @Query("SELECT MAX(prd_sorted_order) FROM cards WHERE group_id = :groupId")
    suspend fun getMaxSortOrder(groupId: Int): Long?
}
