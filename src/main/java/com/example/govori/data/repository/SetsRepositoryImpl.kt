/*
 * Keeps sets and their card links in the local SetDao and mirrors each change to the server. Read
 * methods combine group-scoped DAO flows with the active set id flow from PrefsManager, so each
 * emission reflects both the stored rows and the current selection. Every write except
 * deleteAllSets changes local state first. It then queues the change in the outbox when the
 * workspace is not in server mode or nobody is logged in. Otherwise it pushes through SyncService
 * and falls back to the outbox when the push returns a failure or throws. The active set id lives
 * in PrefsManager and is cleared when its set is soft or hard deleted, and by deleteAllSets.
 */
package com.example.govori.data.repository

import com.example.govori.data.SetCardCrossRef
import com.example.govori.data.SetDao
import com.example.govori.data.SetEntity
import com.example.govori.domain.model.Set
import com.example.govori.domain.repository.SetsRepository
import com.example.govori.network.SyncService
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.sync.WorkspaceSyncMode
import com.example.govori.utils.InsertOrderEntry
import com.example.govori.utils.InsertPosition
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.getInsertOrderValue
import com.example.govori.utils.getInsertOrderValueFromEntries
import com.example.govori.utils.getNormalizedOrder
import com.example.govori.utils.scopedToActiveGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

class SetsRepositoryImpl(
    private val setDao: SetDao,
    private val prefsManager: PrefsManager,
    private val syncService: SyncService,
    private val outbox: OutboxDispatcher
) : SetsRepository {

    /**
     * Shared by every read flow below, so changing the active set re-emits those lists with
     * updated isActive flags.
     */
    private val activeSetIdFlow = prefsManager.activeSetIdFlow

    /**
     * Reads the preference on each call instead of caching it, so every write targets whichever
     * group is active at that moment.
     */
    private fun getActiveGroupId(): Int = prefsManager.activeGroupId
    /**
     * True when the sync mode is anything other than SERVER, or when the mode is SERVER but no
     * user is logged in; in both cases no network call is made and only the outbox is used.
     */
    private fun shouldQueueWithoutRemote(): Boolean {
        return prefsManager.workspaceSyncMode != WorkspaceSyncMode.SERVER || !prefsManager.isLoggedIn()
    }

    /**
     * Drops rows that have deletedAt set, then sorts by getNormalizedOrder of sortOrder and breaks
     * ties by ascending id, so two sets with equal order always come out in the same sequence.
     */
    override fun getAllSets(): Flow<List<Set>> {
        return combine(
            prefsManager.scopedToActiveGroup(setDao::getAll),
            activeSetIdFlow
        ) { entities, activeSetId ->
            entities
                .filter { it.deletedAt == null }
                .sortedWith(
                    compareBy<SetEntity> { getNormalizedOrder(it.sortOrder) }
                        .thenBy { it.id }
                )
                .map { it.toDomainModel(activeSetId) }
        }
    }

    /**
     * Emits the DAO's rows as they arrive, with no extra filtering or sorting, so the order is
     * whatever getDeleted produces.
     */
    override fun getDeletedSets(): Flow<List<Set>> {
        return combine(
            prefsManager.scopedToActiveGroup(setDao::getDeleted),
            activeSetIdFlow
        ) { entities, activeSetId ->
            entities.map { it.toDomainModel(activeSetId) }
        }
    }

    /**
     * Emits null when no set is selected, or when the selected id has no row in the active group
     * or that row is soft-deleted.
     */
    override fun getActiveSet(): Flow<Set?> {
        return combine(
            prefsManager.scopedToActiveGroup(setDao::getAll),
            activeSetIdFlow
        ) { entities, activeSetId ->
            activeSetId?.let { id ->
                entities.find { it.id == id && it.deletedAt == null }?.toDomainModel(activeSetId)
            }
        }
    }

    /**
     * One-shot read that takes isActive from the current preference snapshot rather than the flow,
     * and returns soft-deleted rows as well.
     */
    override suspend fun getSetById(setId: Int): Set? {
        return setDao.getById(setId)?.toDomainModel(prefsManager.activeSetId)
    }

    /**
     * Appends the new set after every live set in the active group, ignoring the incoming
     * sortOrder, and returns the id the DAO assigned on insert.
     */
    override suspend fun saveSet(set: Set): Long {
        // Only live sets count, so the orders of trashed sets never affect the end position.
        val activeSets = setDao.getAllList(getActiveGroupId()).filter { it.deletedAt == null }
        val nextSortOrder = getInsertOrderValue(
            existingOrders = activeSets.map { it.sortOrder },
            position = InsertPosition.END
        )
        val setWithSortOrder = set.copy(sortOrder = nextSortOrder)
        val setEntity = setWithSortOrder.toEntity(getActiveGroupId())
        val setId = setDao.insert(setEntity)
        // If the inserted row cannot be read back, the id is returned and nothing is pushed or
        // queued.
        val savedSet = setDao.getById(setId.toInt()) ?: return setId
        // Syncs the row as re-read from storage, so the pushed entity carries the stored id and
        // values.
        if (shouldQueueWithoutRemote()) {
            outbox.enqueueSetUpsert(savedSet.id)
        } else {
            // Fall back to the outbox when the remote push fails
            try {
                val pushed = syncService.upsertSet(savedSet)
                if (pushed.isFailure) {
                    outbox.enqueueSetUpsert(savedSet.id)
                }
            } catch (e: Exception) {
                outbox.enqueueSetUpsert(savedSet.id)
            }
        }
        return setId
    }

    override suspend fun updateSet(set: Set) {
        // A set with no local row is ignored, and nothing is synced.
        val existingEntity = setDao.getById(set.id) ?: return
        // Passing the stored row keeps its sortOrder, timestamps, deletedAt and syncVersion, so
        // updateSet never changes order; only reorderSets does.
        val entity = set.toEntity(getActiveGroupId(), existingEntity)
        setDao.update(entity)
        if (shouldQueueWithoutRemote()) {
            outbox.enqueueSetUpsert(entity.id)
        } else {
            try {
                val pushed = syncService.upsertSet(entity)
                if (pushed.isFailure) {
                    outbox.enqueueSetUpsert(entity.id)
                }
            } catch (e: Exception) {
                outbox.enqueueSetUpsert(entity.id)
            }
        }
    }

    /**
     * reorderedIds must be a permutation of the live set ids in the active group, and each set
     * gets getNormalizedOrder of its new index. For example, with live ids {3,5,8}, [8,3,5] is
     * accepted, [8,3] fails the second require and [8,8,3] fails the first, each with an
     * IllegalArgumentException.
     */
    override suspend fun reorderSets(reorderedIds: List<Int>) {
        val activeSets = setDao.getAllList(getActiveGroupId())
            .filter { it.deletedAt == null }
            .associateBy { it.id }
        val activeSetIds = activeSets.keys.toList()

        // Checked first so a duplicate gets its own message rather than the generic mismatch one.
        require(reorderedIds.size == reorderedIds.distinct().size) {
            "Set order must not contain duplicate IDs"
        }
        require(reorderedIds.toSet() == activeSetIds.toSet() && reorderedIds.size == activeSetIds.size) {
            "Set order must contain every active set ID exactly once"
        }

        val orderedEntities = reorderedIds.mapIndexedNotNull { index, id ->
            val entity = activeSets.getValue(id)
            val reorderedEntity = entity.copy(sortOrder = getNormalizedOrder(index))
            // Only rows whose order actually changes are kept, so repeating the current order
            // writes and syncs nothing.
            reorderedEntity.takeIf { it != entity }
        }
        if (orderedEntities.isEmpty()) return

        setDao.updateAll(orderedEntities)
        // Each changed set is synced on its own, and shouldQueueWithoutRemote is checked again for
        // each one; a failed push queues only that set.
        orderedEntities.forEach { entity ->
            if (shouldQueueWithoutRemote()) {
                outbox.enqueueSetUpsert(entity.id)
            } else {
                try {
                    val pushed = syncService.upsertSet(entity)
                    if (pushed.isFailure) {
                        outbox.enqueueSetUpsert(entity.id)
                    }
                } catch (e: Exception) {
                    outbox.enqueueSetUpsert(entity.id)
                }
            }
        }
    }

    override suspend fun deleteSet(setId: Int) {
        // An unknown id is ignored. Otherwise the stored row is converted and handed to the Set
        // overload.
        val entity = setDao.getById(setId) ?: return
        deleteSet(entity.toDomainModel(prefsManager.activeSetId))
    }

    /**
     * Soft-deletes the set by stamping deletedAt, so it moves to the deleted list and can be
     * restored. If it was the active set, the selection is cleared first.
     */
    override suspend fun deleteSet(set: Set) {
        val currentActiveSetId = prefsManager.activeSetId
        if (currentActiveSetId == set.id) {
            prefsManager.activeSetId = null
        }
        val entity = set.toEntity(getActiveGroupId())
        // Wall-clock epoch milliseconds stored as a decimal string.
        val deletedAt = System.currentTimeMillis().toString()
        setDao.markDeleted(entity.id, deletedAt)
        if (shouldQueueWithoutRemote()) {
            outbox.enqueueSetDelete(entity.id)
        } else {
            try {
                val pushed = syncService.deleteSetOnServer(entity)
                if (pushed.isFailure) {
                    outbox.enqueueSetDelete(entity.id)
                }
            } catch (e: Exception) {
                outbox.enqueueSetDelete(entity.id)
            }
        }
    }

    override suspend fun restoreSet(setId: Int) {
        // Returns without any action when the row is missing or getSetWithCards throws. A set that
        // is not in the trash fails check with an IllegalStateException.
        val entity = runCatching { setDao.getSetWithCards(setId) }.getOrNull()?.set ?: return
        check(entity.deletedAt != null) { "Set ${setId} must be in trash before restore" }
        setDao.restore(setId)
        if (shouldQueueWithoutRemote()) {
            // backendId and syncVersion come from the row read before restore was called.
            outbox.enqueueSetRestore(entity.id, entity.backendId, entity.syncVersion)
        } else {
            try {
                val pushed = syncService.restoreSetOnServer(entity)
                if (pushed.isFailure) {
                    outbox.enqueueSetRestore(entity.id, entity.backendId, entity.syncVersion)
                }
            } catch (e: Exception) {
                outbox.enqueueSetRestore(entity.id, entity.backendId, entity.syncVersion)
            }
        }
    }

    override suspend fun hardDeleteSet(setId: Int) {
        // Same lookup and trash precondition as restoreSet, so only a soft-deleted set can be
        // removed permanently.
        val entity = runCatching { setDao.getSetWithCards(setId) }.getOrNull()?.set ?: return
        check(entity.deletedAt != null) { "Set ${setId} must be in trash before permanent deletion" }
        val currentActiveSetId = prefsManager.activeSetId
        if (currentActiveSetId == entity.id) {
            prefsManager.activeSetId = null
        }
        // The row is gone after this call, so the sync step uses backendId and syncVersion from
        // the entity captured above.
        setDao.delete(entity)
        if (shouldQueueWithoutRemote()) {
            outbox.enqueueSetHardDelete(entity.id, entity.backendId, entity.syncVersion)
        } else {
            try {
                val pushed = syncService.hardDeleteSetOnServer(entity)
                if (pushed.isFailure) {
                    outbox.enqueueSetHardDelete(entity.id, entity.backendId, entity.syncVersion)
                }
            } catch (e: Exception) {
                outbox.enqueueSetHardDelete(entity.id, entity.backendId, entity.syncVersion)
            }
        }
    }

    override suspend fun deleteAllSets() {
        // Clears the selection whatever group it belonged to. Unlike the other writes, it pushes
        // nothing and queues no outbox entry.
        prefsManager.activeSetId = null
        setDao.deleteAllSets(getActiveGroupId())
    }

    override suspend fun setActiveSet(setId: Int?) {
        // The preference is written before any network call, so the read flows update even when
        // the push later fails; null clears the selection.
        prefsManager.activeSetId = setId
        if (shouldQueueWithoutRemote()) {
            outbox.enqueueActiveSet(setId)
        } else {
            try {
                val pushed = syncService.pushActiveSet(setId)
                if (pushed.isFailure) {
                    outbox.enqueueActiveSet(setId)
                }
            } catch (e: Exception) {
                outbox.enqueueActiveSet(setId)
            }
        }
    }

    override suspend fun getCardIdsForSet(setId: Int): List<Int> {
        return setDao.getCardIdsForSet(setId)
    }

    override fun observeCardIdsForSet(setId: Int): Flow<List<Int>> {
        return setDao.observeCardIdsForSet(setId)
    }

    override fun getUnavailableCardIdsForSet(setId: Int): Flow<List<Int>> {
        return setDao.getUnavailableCardIdsForSetAsFlow(setId)
    }

    override suspend fun addCardToSet(setId: Int, cardId: Int) {
        // Only the two ids are set; every other link field keeps its constructor default. The link
        // is synced with an unavailable flag of false.
        val crossRef = SetCardCrossRef(setId = setId, cardId = cardId)
        setDao.insertSetCardCrossRef(crossRef)
        if (shouldQueueWithoutRemote()) {
            outbox.enqueueSetCardLink(setId, cardId, false)
        } else {
            try {
                val pushed = syncService.pushSetCardCreate(setId, cardId, false)
                if (pushed.isFailure) {
                    outbox.enqueueSetCardLink(setId, cardId, false)
                }
            } catch (e: Exception) {
                outbox.enqueueSetCardLink(setId, cardId, false)
            }
        }
    }

    override suspend fun addNewCardToSet(
        setId: Int,
        cardId: Int,
        parentCategoryId: Int?,
        insertPosition: InsertPosition,
        boost: Int
    ) {
        // Cards and categories under the same parent in this set share one ordering, so both lists
        // feed the insert position.
        val setCardEntriesInContainer = setDao.getSetCardOrderEntriesForParent(setId, parentCategoryId)
        val setCategoryEntriesInContainer = setDao.getSetCategoryOrderEntriesForParent(setId, parentCategoryId)

        val insertOrder = getInsertOrderValueFromEntries(
            existingEntries = (setCardEntriesInContainer + setCategoryEntriesInContainer).map { container ->
                InsertOrderEntry(
                    order = container.sortOrder ?: 0,
                    boost = container.boost
                )
            },
            position = insertPosition
        )

        val crossRef = SetCardCrossRef(
            setId = setId,
            cardId = cardId,
            sortOrder = insertOrder,
            boost = boost
        )
        setDao.insertSetCardCrossRef(crossRef)
        if (shouldQueueWithoutRemote()) {
            outbox.enqueueSetCardLink(setId, cardId, false)
        } else {
            try {
                // Only the ids and the false availability flag are pushed; the computed sortOrder
                // and boost are not.
                val pushed = syncService.pushSetCardCreate(setId, cardId, false)
                if (pushed.isFailure) {
                    outbox.enqueueSetCardLink(setId, cardId, false)
                }
            } catch (e: Exception) {
                outbox.enqueueSetCardLink(setId, cardId, false)
            }
        }
    }

    override suspend fun removeCardFromSet(setId: Int, cardId: Int) {
        val crossRef = SetCardCrossRef(setId = setId, cardId = cardId)
        // The link is matched by the setId and cardId pair.
        setDao.deleteSetCardCrossRef(crossRef)
        if (shouldQueueWithoutRemote()) {
            outbox.enqueueSetCardUnlink(setId, cardId)
        } else {
            try {
                val pushed = syncService.pushSetCardDelete(setId, cardId)
                if (pushed.isFailure) {
                    outbox.enqueueSetCardUnlink(setId, cardId)
                }
            } catch (e: Exception) {
                outbox.enqueueSetCardUnlink(setId, cardId)
            }
        }
    }

    override suspend fun toggleCardAvailabilityInSet(cardId: Int) {
        // Does nothing when no set is selected.
        val activeSetId = prefsManager.activeSetId ?: return
        // The DAO value is the card's unavailable flag, and a null result counts as available. For
        // example, stored false or no value means true is written and synced, and stored true
        // means false.
        val currentAvailability = setDao.isCardUnavailableInSet(activeSetId, cardId) ?: false
        setDao.updateCardAvailabilityInSet(activeSetId, cardId, !currentAvailability)
        if (shouldQueueWithoutRemote()) {
            outbox.enqueueSetCardAvailability(activeSetId, cardId, !currentAvailability)
        } else {
            try {
                val pushed = syncService.pushSetCardAvailability(activeSetId, cardId, !currentAvailability)
                if (pushed.isFailure) {
                    outbox.enqueueSetCardAvailability(activeSetId, cardId, !currentAvailability)
                }
            } catch (e: Exception) {
                outbox.enqueueSetCardAvailability(activeSetId, cardId, !currentAvailability)
            }
        }
    }

    override suspend fun addCardToSetAsUnavailable(cardId: Int) {
        // Does nothing when no set is selected; otherwise the card is linked to the active set
        // with its unavailable flag true.
        val activeSetId = prefsManager.activeSetId ?: return
        setDao.addCardToSetAsUnavailable(activeSetId, cardId)
        if (shouldQueueWithoutRemote()) {
            outbox.enqueueSetCardLink(activeSetId, cardId, true)
        } else {
            try {
                val pushed = syncService.pushSetCardCreate(activeSetId, cardId, true)
                if (pushed.isFailure) {
                    outbox.enqueueSetCardLink(activeSetId, cardId, true)
                }
            } catch (e: Exception) {
                outbox.enqueueSetCardLink(activeSetId, cardId, true)
            }
        }
    }

    override suspend fun toggleCardAvailabilityInSet(setId: Int, cardId: Int) {
        // Same flip as the active-set overload, but the set is given explicitly, so no selection
        // is needed.
        val currentAvailability = setDao.isCardUnavailableInSet(setId, cardId) ?: false
        setDao.updateCardAvailabilityInSet(setId, cardId, !currentAvailability)
        if (shouldQueueWithoutRemote()) {
            outbox.enqueueSetCardAvailability(setId, cardId, !currentAvailability)
        } else {
            try {
                val pushed = syncService.pushSetCardAvailability(setId, cardId, !currentAvailability)
                if (pushed.isFailure) {
                    outbox.enqueueSetCardAvailability(setId, cardId, !currentAvailability)
                }
            } catch (e: Exception) {
                outbox.enqueueSetCardAvailability(setId, cardId, !currentAvailability)
            }
        }
    }

    override suspend fun addCardToSetAsUnavailable(setId: Int, cardId: Int) {
        // Links the card to the given set already flagged unavailable, and pushes or queues the
        // link with that flag.
        setDao.addCardToSetAsUnavailable(setId, cardId)
        if (shouldQueueWithoutRemote()) {
            outbox.enqueueSetCardLink(setId, cardId, true)
        } else {
            try {
                val pushed = syncService.pushSetCardCreate(setId, cardId, true)
                if (pushed.isFailure) {
                    outbox.enqueueSetCardLink(setId, cardId, true)
                }
            } catch (e: Exception) {
                outbox.enqueueSetCardLink(setId, cardId, true)
            }
        }
    }
}

/**
 * The third constructor argument is always null here. isActive is true only when activeSetId is
 * non-null and equal to the id. showDisabledCards is read from the override column, so a null
 * stored there stays null in the model.
 */
internal fun SetEntity.toDomainModel(activeSetId: Int?): Set {
    return Set(
        id = id,
        name = name,
        null,
        backendId = backendId,
        isActive = activeSetId != null && id == activeSetId,
        sortOrder = sortOrder,
        showCategoriesOnMainScreen = showCategoriesOnMainScreen,
        showDisabledCards = showDisabledCardsOverride,
        enableSwipesOnMain = enableSwipesOnMain,
        clickCardBehavior = clickCardBehavior,
    )
}

// Values missing on the domain model fall back to the stored entity, if any.
private fun Set.toEntity(groupId: Int, existing: SetEntity? = null): SetEntity {
    // sortOrder prefers the stored value over the model's, while backendId prefers the model's.
    // showDisabledCards falls back from the model to the stored value and then to false, while the
    // override column keeps the model's raw value. For example, model null and stored true give
    // true and null. Without a stored row, syncVersion is 1 and all timestamps are null.
    return SetEntity(
        id = id,
        groupId = groupId,
        name = name,
        sortOrder = existing?.sortOrder ?: sortOrder,
        backendId = backendId ?: existing?.backendId,
        showCategoriesOnMainScreen = showCategoriesOnMainScreen,
        showDisabledCards = showDisabledCards ?: existing?.showDisabledCards ?: false,
        showDisabledCardsOverride = showDisabledCards,
        enableSwipesOnMain = enableSwipesOnMain,
        clickCardBehavior = clickCardBehavior,
        createdAt = existing?.createdAt,
        updatedAt = existing?.updatedAt,
        deletedAt = existing?.deletedAt,
        syncVersion = existing?.syncVersion ?: 1,
    )
}
