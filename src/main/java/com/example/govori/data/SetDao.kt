/*
 * Stores and reads sets through Room, along with their links to cards and categories in the
 * set_card_cross_ref and set_category_cross_ref tables. Sets belong to an officialGroupId and are
 * soft-deleted through the isDeleted flag. Most reads skip deleted sets, while getDeleted and
 * restore work on the deleted ones. The transactional helpers near the end replace a set's or a
 * card's links by deleting every existing cross-ref row and then inserting the new ones.
 * Flow-returning queries emit again whenever Room sees the tables they read change.
 */
package com.example.govori.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SetDao {
    /**
     * Same query as getAllList, but as a Flow that re-emits on every change to sets, while
     * getAllList returns a single snapshot for suspend callers.
     */
    @Transaction
    @Query("SELECT * FROM sets WHERE officialGroupId = :groupId AND isDeleted = 0")
    fun getAll(groupId: Int): Flow<List<SetEntity>>

    @Transaction
    @Query("SELECT * FROM sets WHERE officialGroupId = :groupId AND isDeleted = 0")
    suspend fun getAllList(groupId: Int): List<SetEntity>
    /**
     * backendId is matched only within the given group, and LIMIT 1 means a duplicate backendId
     * yields just one row, or null if none match.
     */
    @Query("SELECT * FROM sets WHERE officialGroupId = :groupId AND backendId = :backendId AND isDeleted = 0 LIMIT 1")
    suspend fun getByBackendId(groupId: Int, backendId: Int): SetEntity?

    @Query("SELECT * FROM sets WHERE id = :id AND isDeleted = 0")
    suspend fun getById(id: Int): SetEntity?

    @Transaction
    @Query("SELECT * FROM sets WHERE officialGroupId = :groupId AND isDeleted = 0")
    fun getAllSetsWithCategories(groupId: Int): Flow<List<SetWithCategories>>

    /**
     * Returns the SQLite rowid of the new row, which callers can use as the generated id.
     */
    @Insert
    suspend fun insert(set: SetEntity): Long

    @Update
    suspend fun update(set: SetEntity)

    @Update
    suspend fun updateAll(sets: List<SetEntity>)

    @Delete
    suspend fun delete(set: SetEntity)
    
    /**
     * The isDeleted = 0 guard makes a repeated call a no-op, so the first deletedAt timestamp is
     * kept.
     */
    @Query("UPDATE sets SET isDeleted = 1, deletedAt = :deletedAt WHERE id = :setId AND isDeleted = 0")
    suspend fun markDeleted(setId: Int, deletedAt: String)

    /**
     * A hard delete of every set in the group, including soft-deleted ones; this statement does
     * not touch the cross-ref tables.
     */
    @Query("DELETE FROM sets WHERE officialGroupId = :groupId")
    suspend fun deleteAllSets(groupId: Int)

    /**
     * Moves all sets from one group to another, deleted ones included, since there is no isDeleted
     * filter.
     */
    @Query("UPDATE sets SET officialGroupId = :toGroupId WHERE officialGroupId = :fromGroupId")
    suspend fun reassignGroup(fromGroupId: Int, toGroupId: Int)

    /**
     * Unlike getSetWithCategories, this has no isDeleted filter and a non-null return type, so it
     * also loads a soft-deleted set.
     */
    @Transaction
    @Query("SELECT * FROM sets WHERE id = :id")
    suspend fun getSetWithCards(id: Int): SetWithCards

    @Transaction
    @Query("SELECT * FROM sets WHERE id = :id AND isDeleted = 0")
    suspend fun getSetWithCategories(id: Int): SetWithCategories?

    @Insert
    suspend fun insertSetCardCrossRef(setCardCrossRef: SetCardCrossRef)

    @Query("DELETE FROM set_card_cross_ref WHERE setId = :setId")
    suspend fun deleteAllCardsForSet(setId: Int)

    @Insert
    suspend fun insertSetCategoryCrossRef(setCategoryCrossRef: SetCategoryCrossRef)

    @Query("DELETE FROM set_category_cross_ref WHERE setId = :setId")
    suspend fun deleteAllCategoriesForSet(setId: Int)
    
    /**
     * The subquery has no isDeleted filter, so links of soft-deleted sets in the group are
     * returned too.
     */
    @Query("SELECT * FROM set_card_cross_ref WHERE setId IN (SELECT id FROM sets WHERE officialGroupId = :groupId)")
    suspend fun getAllSetCardCrossRefs(groupId: Int): List<SetCardCrossRef>
    
    @Query("SELECT * FROM set_category_cross_ref WHERE setId IN (SELECT id FROM sets WHERE officialGroupId = :groupId)")
    suspend fun getAllSetCategoryCrossRefs(groupId: Int): List<SetCategoryCrossRef>
    
    // Metode za jedan set
    @Query("SELECT * FROM set_card_cross_ref WHERE setId = :setId")
    suspend fun getSetCardCrossRefs(setId: Int): List<SetCardCrossRef>
    
    @Query("SELECT * FROM set_category_cross_ref WHERE setId = :setId")
    suspend fun getSetCategoryCrossRefs(setId: Int): List<SetCategoryCrossRef>
    
    // Reactive Flows
    @Query("SELECT * FROM set_card_cross_ref WHERE setId = :setId")
    fun observeSetCardCrossRefs(setId: Int): kotlinx.coroutines.flow.Flow<List<SetCardCrossRef>>
    
    @Query("SELECT * FROM set_category_cross_ref WHERE setId = :setId")
    fun observeSetCategoryCrossRefs(setId: Int): kotlinx.coroutines.flow.Flow<List<SetCategoryCrossRef>>

    @Query("DELETE FROM set_card_cross_ref WHERE officialGroupId = :groupId")
    suspend fun deleteAllSetCardsForGroup(groupId: Int)

    @Query("DELETE FROM set_category_cross_ref WHERE officialGroupId = :groupId")
    suspend fun deleteAllSetCategoriesForGroup(groupId: Int)
    
    @Delete
    suspend fun deleteSetCardCrossRef(setCardCrossRef: SetCardCrossRef)
    
    @Delete
    suspend fun deleteSetCategoryCrossRef(setCategoryCrossRef: SetCategoryCrossRef)

    // Cards in set queries
    @Transaction
    @Query("SELECT c.* FROM cards c INNER JOIN set_card_cross_ref sc ON c.id = sc.cardId WHERE sc.setId = :setId AND c.isDeleted = 0")
    fun getCardsInSet(setId: Int): kotlinx.coroutines.flow.Flow<List<CardEntity>>

    @Query("SELECT cardId FROM set_card_cross_ref WHERE setId = :setId")
    suspend fun getCardIdsForSet(setId: Int): List<Int>

    @Query("SELECT cardId FROM set_card_cross_ref WHERE setId = :setId")
    fun observeCardIdsForSet(setId: Int): kotlinx.coroutines.flow.Flow<List<Int>>
    
    // Card availability per set
    @Query("SELECT isUnavailable FROM set_card_cross_ref WHERE setId = :setId AND cardId = :cardId")
    suspend fun isCardUnavailableInSet(setId: Int, cardId: Int): Boolean?
    
    @Query("UPDATE set_card_cross_ref SET isUnavailable = :unavailable WHERE setId = :setId AND cardId = :cardId")
    suspend fun updateCardAvailabilityInSet(setId: Int, cardId: Int, unavailable: Boolean)

    /**
     * Uses IS rather than =, so a null parentId matches rows whose parentId is NULL; = NULL would
     * match nothing. The join to cards drops entries whose cardId has no row in cards.
     */
    @Query("""
        SELECT scc.* FROM set_card_cross_ref scc
        JOIN cards c ON c.id = scc.cardId
        WHERE scc.setId = :setId
          AND scc.parentId IS :parentId
        ORDER BY scc.displayOrder ASC
    """)
    suspend fun getSetCardOrderEntriesForParent(setId: Int, parentId: Int?): List<SetMixedOrderEntry>
    /**
     * The join to sets returns nothing for a soft-deleted set, and IS again lets a null parentId
     * select the top level.
     */
    @Query("""
        SELECT sc.* FROM set_category_cross_ref sc
        JOIN sets s ON s.id = sc.setId
        WHERE sc.setId = :setId AND sc.parentId IS :parentId AND s.isDeleted = 0
        ORDER BY sc.displayOrder ASC
    """)
    suspend fun getSetCategoryOrderEntriesForParent(setId: Int, parentId: Int?): List<SetMixedOrderEntry>

    // Deleted sets
    @Transaction
    @Query("SELECT * FROM sets WHERE officialGroupId = :groupId AND isDeleted = 1 ORDER BY deletedAt DESC")
    fun getDeleted(groupId: Int): kotlinx.coroutines.flow.Flow<List<SetEntity>>

    // Restore deleted set
    @Query("UPDATE sets SET isDeleted = 0, deletedAt = NULL WHERE id = :setId AND isDeleted = 1")
    suspend fun restore(setId: Int)

    // Card usage tracking
    @Query("UPDATE set_card_cross_ref SET lastUsedAt = :timestamp, useCount = useCount + 1 WHERE setId = :setId AND cardId = :cardId")
    suspend fun incrementCardUsage(setId: Int, cardId: Int, timestamp: Long)

    /**
     * Keeps the larger of the stored and given versions: with localSyncVersion 3 and syncVersion 5
     * it becomes 5; with 7 and 5 it stays 7.
     */
    @Query("UPDATE set_card_cross_ref SET localSyncVersion = CASE WHEN localSyncVersion < :syncVersion THEN :syncVersion ELSE localSyncVersion END WHERE setId = :setId AND cardId = :cardId")
    suspend fun raiseSetCardSyncVersion(setId: Int, cardId: Int, syncVersion: Int)

    // Card sync queries
    @Query("SELECT setId FROM set_card_cross_ref WHERE cardId = :cardId")
    suspend fun getSetIdsForCard(cardId: Int): List<Int>

    @Query("DELETE FROM set_card_cross_ref WHERE cardId = :cardId")
    suspend fun deleteAllSetsForCard(cardId: Int)

    @Transaction
    suspend fun updateSetCategories(setId: Int, categoryIds: List<Int>) {
        deleteAllCategoriesForSet(setId)
        categoryIds.forEach { categoryId ->
            insertSetCategoryCrossRef(SetCategoryCrossRef(setId, categoryId))
        }
    }

    /**
     * Like updateSetCategories but for cards; the new rows get the SetCardCrossRef defaults for
     * all fields other than setId and cardId.
     */
    @Transaction
    suspend fun updateSetCards(setId: Int, cardIds: List<Int>) {
        deleteAllCardsForSet(setId)
        cardIds.forEach { cardId ->
            insertSetCardCrossRef(SetCardCrossRef(setId = setId, cardId = cardId))
        }
    }

    /**
     * Works from the card side: it removes the card from every set, then links it only to setIds.
     */
    @Transaction
    suspend fun updateCardSets(cardId: Int, setIds: List<Int>) {
        deleteAllSetsForCard(cardId)
        setIds.forEach { setId ->
            insertSetCardCrossRef(SetCardCrossRef(setId = setId, cardId = cardId))
        }
    }

    @Transaction
    suspend fun addCardToSetAsUnavailable(setId: Int, cardId: Int) {
        insertSetCardCrossRef(SetCardCrossRef(setId = setId, cardId = cardId, unavailableInSet = true))
    }

    /**
     * Example: setIds [1, 2, 3] with unavailableSetIds [2] gives three rows, flagged unavailable
     * only for set 2. An id found only in unavailableSetIds gets no row.
     */
    @Transaction
    suspend fun syncCardToSetsWithAvailability(cardId: Int, setIds: List<Int>, unavailableSetIds: List<Int>) {
        deleteAllSetsForCard(cardId)
        setIds.forEach { setId ->
            val isUnavailable = unavailableSetIds.contains(setId)
            insertSetCardCrossRef(SetCardCrossRef(setId = setId, cardId = cardId, unavailableInSet = isUnavailable))
        }
    }

    @Transaction
    @Query("SELECT * FROM cards WHERE id = :cardId AND isDeleted = 0")
    suspend fun getCardWithSets(cardId: Int): CardWithSets?

    // ========== DOSTUPNE I NEDOSTUPNE KARTICE ========== 
    // Dohvati IDs dostupnih kartica u setu (NOT unavailable)
    @Query("SELECT cardId FROM set_card_cross_ref WHERE setId = :setId AND isUnavailable = 0")
    suspend fun getAvailableCardIdsForSet(setId: Int): List<Int>

    // Dohvati IDs nedostupnih kartica u setu
    @Query("SELECT cardId FROM set_card_cross_ref WHERE setId = :setId AND isUnavailable = 1")
    suspend fun getUnavailableCardIdsForSet(setId: Int): List<Int>

    /**
     * Flow version of getUnavailableCardIdsForSet; it re-emits when set_card_cross_ref changes.
     */
    @Query("SELECT cardId FROM set_card_cross_ref WHERE setId = :setId AND isUnavailable = 1")
    fun getUnavailableCardIdsForSetAsFlow(setId: Int): kotlinx.coroutines.flow.Flow<List<Int>>
}
