/*
 * Room access to the groups table: ordered lists for display, lookups by local id or by
 * serverGroupId, and single-column writes for renaming, opening, linking and deleting. Local rows
 * are tied to server groups only through serverGroupId, which the unlinked list, the lookups and
 * setServerGroupId all use. Two filtering queries find groups whose fields are still at defaults.
 */
package com.example.govori.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    /**
     * Newest of lastOpenedAt or createdAt comes first, and id breaks ties. Rows where both are
     * null sort last.
     */
    @Query("SELECT * FROM groups ORDER BY COALESCE(lastOpenedAt, createdAt) DESC, id DESC")
    suspend fun getGroups(): List<GroupEntity>

    @Query("SELECT * FROM groups WHERE id = :groupId LIMIT 1")
    suspend fun getById(groupId: Int): GroupEntity?

    @Query("UPDATE groups SET name = :name, updatedAt = strftime('%s','now') * 1000 WHERE id = :groupId")
    suspend fun rename(groupId: Int, name: String)

    /**
     * With IGNORE, an insert whose primary key already exists is dropped and the stored row is
     * kept, so use update to overwrite.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsert(group: GroupEntity)

    @Update
    suspend fun update(group: GroupEntity)

    /**
     * Only lastOpenedAt changes, and that moves the group up in every ordered list here.
     */
    @Query("UPDATE groups SET lastOpenedAt = :timestamp WHERE id = :groupId")
    suspend fun markOpened(groupId: Int, timestamp: Long)

    /**
     * Passing null removes the link, so the group shows up again in getGroupsWithoutServerLink.
     */
    @Query("UPDATE groups SET serverGroupId = :serverGroupId WHERE id = :groupId")
    suspend fun setServerGroupId(groupId: Int, serverGroupId: Int?)

    @Query("SELECT * FROM groups WHERE serverGroupId IS NULL ORDER BY id ASC")
    suspend fun getGroupsWithoutServerLink(): List<GroupEntity>

    @Query("SELECT * FROM groups WHERE serverGroupId = :serverGroupId LIMIT 1")
    suspend fun getByServerGroupId(serverGroupId: Int): GroupEntity?

    @Query("SELECT serverGroupId FROM groups WHERE serverGroupId IS NOT NULL")
    suspend fun getLinkedServerGroupIds(): List<Int>

    /**
     * Returns null both when the group is missing and when it has no server link.
     */
    @Query("SELECT serverGroupId FROM groups WHERE id = :groupId LIMIT 1")
    suspend fun getServerGroupId(groupId: Int): Int?

    @Query("SELECT COUNT(*) FROM groups")
    suspend fun countGroups(): Int

    @Query("SELECT MIN(id) FROM groups")
    suspend fun minGroupId(): Int?

    @Query(
        """
        SELECT * FROM groups
        WHERE serverGroupId IS NULL
          AND coverUri IS NULL
          AND (themeId IS NULL OR themeId = '')
          AND (gradient IS NULL OR gradient = '')
          AND (bgImageUri IS NULL OR bgImageUri = '')
        """,
    )
    /**
     * Returns unlinked groups with no cover, and with theme, gradient and background image all
     * null or empty.
     */
    suspend fun getEmptyAutoCreatedLocalGroups(): List<GroupEntity>

    // Returns the group only while it is still an unmodified demo group.
    @Query(
        """
        SELECT * FROM groups
        WHERE id = :groupId
          AND mode = 'EXCHANGE'
          AND cardDecksJson IS NULL
          AND onboardingPartsJson IS NULL
          AND (
            (clonedFromServer = 0
              AND introSeen = 0
              AND mirror = 0
              AND affirmation = 0
              AND openedCards = 0
              AND pendingAiLim = 0
              AND connectedUsersJson IS NULL
              AND revealPhase IS NULL
              AND spotlightQueueJson IS NULL
              AND (revealOrder IS NULL OR revealOrder = '')
              AND (lastResearchName IS NULL OR lastResearchName = '')
              AND (lastResearchOldName IS NULL OR lastResearchOldName = '')
            )
            OR (
              :cardCount = 107
              AND (
                introSeen <> 0
                OR mirror <> 0
                OR affirmation <> 0
                OR openedCards <> 0
                OR pendingAiLim <> 0
                OR connectedUsersJson IS NOT NULL
                OR (revealPhase IS NOT NULL AND revealPhase != 'summary')
                OR spotlightQueueJson IS NOT NULL
                OR (revealOrder IS NOT NULL AND revealOrder <> '')
                OR (lastResearchName IS NOT NULL AND lastResearchName <> '')
                OR (lastResearchOldName IS NOT NULL AND lastResearchOldName <> '')
              )
            )
            OR (
              :maxCardId > 107
              AND (
                connectedUsersJson IS NOT NULL
                OR spotlightQueueJson IS NOT NULL
                OR (revealOrder IS NOT NULL AND revealOrder <> '')
                OR (lastResearchName IS NOT NULL AND lastResearchName <> '')
                OR (lastResearchOldName IS NOT NULL AND lastResearchOldName <> '')
              )
            )
          )
          AND (audioA = '' OR audioA = 'none')
          AND (audioB = '' OR audioB = 'none')
          AND (audioE = '' OR audioE = 'none')
          AND (audioD = '' OR audioD = 'none')
          AND (audioF = '' OR audioF = 'none')
          AND (openingSound = '' OR openingSound = 'none')
          AND (bgColor IS NULL OR bgColor = '')
          AND (bgColorEnd IS NULL OR bgColorEnd = '')
          AND (bgGradientDirection IS NULL OR bgGradientDirection = '')
          AND (fanColor IS NULL OR fanColor = '')
          AND (openColorHex IS NULL OR openColorHex = '')
          AND (bgImageUri IS NULL OR bgImageUri = '')
          AND (bgImageOpacity = 1.0)
          AND (id = 1 OR userId <> 'local_guest' OR isDemoGroup = 0)
        LIMIT 1
        """,
    )
    /**
     * Besides the fixed checks (mode, no deck or onboarding JSON, audio columns '' or 'none',
     * empty colours and image, opacity exactly 1.0), one branch must hold. The first is that all
     * progress fields are unset. The second is cardCount = 107 with some progress field set. The
     * third is maxCardId > 107 with a connected-users, spotlight, reveal-order or research field
     * set. For example, introSeen = 1 with cardCount = 107 matches through the second branch,
     * while introSeen = 1 with cardCount 106 and maxCardId 107 returns null.
     */
    suspend fun getUntouchedDemoGroup(groupId: Int, cardCount: Int, maxCardId: Int): GroupEntity?

    @Query(
        """
        SELECT *
        FROM groups
        ORDER BY
          CASE WHEN lastOpenedAt IS NULL THEN 1 ELSE 0 END ASC,
          lastOpenedAt DESC,
          CASE
            WHEN name != '' AND name != 'Новая колода' THEN 0
            ELSE 1
          END ASC,
          updatedAt DESC,
          createdAt DESC
        """,
    )
    /**
     * Opened groups come first, newest open first. Then groups named other than '' or 'Новая
     * колода' come ahead of the rest, then updatedAt and createdAt descending. Room emits a new
     * list when the tables it reads change.
     */
    fun observeGroupsWithCounts(): Flow<List<GroupWithCounts>>

    @Query(
        """
        SELECT *
        FROM groups
        ORDER BY
          CASE WHEN lastOpenedAt IS NULL THEN 1 ELSE 0 END ASC,
          lastOpenedAt DESC,
          CASE
            WHEN name != '' AND name != 'Новая колода' THEN 0
            ELSE 1
          END ASC,
          updatedAt DESC,
          createdAt DESC
        """,
    )
    /**
     * This is a one-shot read with the same ordering as observeGroupsWithCounts.
     */
    suspend fun getGroupsWithCounts(): List<GroupWithCounts>

    /**
     * This is a soft delete: no select in this DAO filters on deletedAt, so marked groups are
     * still returned.
     */
    @Query("UPDATE groups SET deletedAt = :timestamp WHERE id = :groupId")
    suspend fun markDeleted(groupId: Int, timestamp: Long)

    /**
     * Removes the row outright; an unknown id changes nothing.
     */
    @Query("DELETE FROM groups WHERE id = :groupId")
    suspend fun deleteById(groupId: Int)
}
