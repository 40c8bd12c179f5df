/*
 * Keeps cards for the active group in the local database and mirrors each user-facing change to
 * the server. Most reads pass the DAO query through scopedToActiveGroup and map each emitted
 * entity list to domain Card objects. Writes first change the local row and then call SyncService.
 * If that call returns a failed Result or throws, the same operation is queued in OutboxDispatcher
 * instead. Because the local write always comes first, callers never wait on the network for local
 * state, and a failed push never rolls it back.
 */
package com.example.govori.data.repository

import com.example.govori.data.CardDao
import com.example.govori.data.CardEntity
import com.example.govori.data.SetDao
import com.example.govori.domain.model.Card
import com.example.govori.domain.repository.CardsRepository
import com.example.govori.network.SyncService
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.scopedToActiveGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The outbox is used only as a fallback when a direct SyncService call fails or throws.
 */
class CardsRepositoryImpl(
    private val cardDao: CardDao,
    private val setDao: SetDao,
    private val prefsManager: PrefsManager,
    private val syncService: SyncService,
    private val outbox: OutboxDispatcher,
) : CardsRepository {


    /**
     * A getter rather than a stored value, so every save or group-wide delete uses whichever group
     * is active at the moment of the call.
     */
    private val activeGroupId get() = prefsManager.activeGroupId

    override fun getAllCards(): Flow<List<Card>> =
        prefsManager.scopedToActiveGroup(cardDao::getAllLiveCards).map { cards ->
            cards.map { card -> card.toDomainModel() }
        }

    override fun getDeletedCards(): Flow<List<Card>> =
        prefsManager.scopedToActiveGroup(cardDao::getDeletedCards).map { cards ->
            cards.map { card -> card.toDomainModel() }
        }

    /**
     * Filtering happens in memory over all live cards of the group, so every card change re-runs
     * the filter, not only changes in this category.
     */
    override fun getCardsByCategory(categoryId: Int): Flow<List<Card>> =
        prefsManager.scopedToActiveGroup(cardDao::getAllLiveCards).map { cards ->
            cards.filter { card -> card.categoryId == categoryId }
                .map { card -> card.toDomainModel() }
        }

    /**
     * Unlike the other reads, this one is not passed through scopedToActiveGroup; it depends only
     * on setId.
     */
    override fun getCardsForSet(setId: Int): Flow<List<Card>> =
        setDao.getCardsInSet(setId).map { cards ->
            cards.map { card -> card.toDomainModel() }
        }

    /**
     * Set links are read each time the cards change.
     */
    override fun getUnassignedCards(): Flow<List<Card>> =
        prefsManager.scopedToActiveGroup(cardDao::getAllLiveCards).map { cards ->
            val inSets = setDao.getAllSetCardCrossRefs(activeGroupId).map { it.cardId }.toSet()
            // Cross-refs are fetched inside map, so a change to set links alone emits nothing new.
            // Example: live cards 1, 2 and 3 with card 2 in a set emit cards 1 and 3.
            cards.filterNot { it.id in inSets }.map { card -> card.toDomainModel() }
        }

    override fun getCardsByUsageCount(ascending: Boolean): Flow<List<Card>> =
        prefsManager.scopedToActiveGroup(cardDao::getCardsByUsageCount).map { cards ->
            val ordered = if (ascending) cards else cards.asReversed()
            ordered.map { card -> card.toDomainModel() }
        }

    override fun getCardsByLastUsed(ascending: Boolean): Flow<List<Card>> =
        prefsManager.scopedToActiveGroup(cardDao::getCardsByLastUsed).map { cards ->
            val ordered = if (ascending) cards else cards.asReversed()
            ordered.map { card -> card.toDomainModel() }
        }

    override fun getCardsByCustomOrder(ascending: Boolean): Flow<List<Card>> =
        prefsManager.scopedToActiveGroup(cardDao::getCardsByCustomOrder).map { cards ->
            val ordered = if (ascending) cards else cards.asReversed()
            ordered.map { card -> card.toDomainModel() }
        }

    override suspend fun getCardById(cardId: Int): Card? =
        cardDao.getCardById(cardId)?.toDomainModel()

    override suspend fun saveCard(card: Card): Long {
        val entity = card.toEntity(groupId = activeGroupId)
        // An id of 0 marks a card that has not been stored yet. Any other id is treated as an edit
        // of an existing row.
        return if (entity.id == 0) {
            val newId      = cardDao.insertCardReturningId(entity)
            // The entity is copied with the row id returned by the insert, so the server push and
            // any outbox entry refer to the stored row.
            val savedCard  = entity.copy(id = newId.toInt())
            try {
                val result = syncService.upsertCard(savedCard)
                if (result.isFailure) outbox.enqueueCardUpsert(savedCard.id)
            } catch (_: Exception) { outbox.enqueueCardUpsert(savedCard.id) }
            newId
        } else {
            // Edits go through mergeIntoStoredCard, so a save cannot move a card to another group
            // or reset its timestamps, trash state or sync version.
            val stored = mergeIntoStoredCard(card)
            cardDao.updateCard(stored)
            try {
                val result = syncService.upsertCard(stored)
                if (result.isFailure) outbox.enqueueCardUpsert(stored.id)
            } catch (_: Exception) { outbox.enqueueCardUpsert(stored.id) }
            // Both branches return the local row id as a Long.
            stored.id.toLong()
        }
    }

    override suspend fun updateCard(card: Card) {
        val entity = mergeIntoStoredCard(card)
        cardDao.updateCard(entity)
        try {
            val r = syncService.upsertCard(entity)
            if (r.isFailure) outbox.enqueueCardUpsert(entity.id)
        } catch (_: Exception) { outbox.enqueueCardUpsert(entity.id) }
    }

    // Preserve the stored group and sync metadata when updating.
    private suspend fun mergeIntoStoredCard(card: Card): CardEntity {
        val base = card.toEntity(activeGroupId)
        // If no stored row exists, the caller's fields plus the active group id are used
        // unchanged.
        val existing = cardDao.getCardById(card.id) ?: return base
        return base.copy(
            groupId     = existing.groupId,
            createdAt   = existing.createdAt,
            updatedAt   = existing.updatedAt,
            deletedAt   = existing.deletedAt,
            syncVersion = existing.syncVersion,
        )
    }

    override suspend fun deleteCard(cardId: Int) {
        // The snapshot is read before marking, so the server call receives the row as it was
        // before deletion.
        val entity = cardDao.getCardById(cardId)
        cardDao.markDeleted(cardId, System.currentTimeMillis().toString())
        // An unknown id still gets the local mark but causes no server call and no outbox entry.
        entity ?: return
        try {
            val r = syncService.deleteCardOnServer(entity)
            if (r.isFailure) outbox.enqueueCardDelete(entity.id)
        } catch (_: Exception) { outbox.enqueueCardDelete(entity.id) }
    }

    override suspend fun restoreCard(cardId: Int) {
        val entity = cardDao.getCardById(cardId) ?: return
        // Throws IllegalStateException before anything changes locally if the card is not in the
        // trash.
        check(entity.deletedAt != null) { "Card $cardId must be in trash before restore" }
        cardDao.restore(cardId)
        try {
            val r = syncService.restoreCardOnServer(entity)
            // The queued restore carries backendId and syncVersion from the snapshot taken before
            // the local restore.
            if (r.isFailure) outbox.enqueueCardRestore(entity.id, entity.backendId, entity.syncVersion)
        } catch (_: Exception) { outbox.enqueueCardRestore(entity.id, entity.backendId, entity.syncVersion) }
    }

    override suspend fun hardDeleteCard(cardId: Int) {
        val entity = cardDao.getCardById(cardId) ?: return
        check(entity.deletedAt != null) { "Card $cardId must be in trash before permanent deletion" }
        // After this line the local row is gone, so the server call and any queued entry rely only
        // on the earlier snapshot.
        cardDao.deleteCardById(cardId)
        try {
            val r = syncService.hardDeleteCardOnServer(entity)
            if (r.isFailure) outbox.enqueueCardHardDelete(entity.id, entity.backendId, entity.syncVersion)
        } catch (_: Exception) { outbox.enqueueCardHardDelete(entity.id, entity.backendId, entity.syncVersion) }
    }

    override suspend fun setCardGlobalAvailability(cardId: Int, unavailable: Boolean) {
        val entity = cardDao.getCardById(cardId) ?: return
        // Локально сразу флипаем флаг — UI не ждёт сеть.
        cardDao.updateUnavailableNow(cardId, unavailable)
        // Пушим копию с новым флагом, чтобы отправленная строка
        // совпадала с локальным состоянием.
        val refreshed = entity.copy(unavailableNow = unavailable)
        try {
            val r = syncService.pushCardGlobalAvailability(refreshed, unavailable)
            if (r.isFailure) {
                // The flag is passed explicitly together with the version from the pre-change
                // snapshot.
                outbox.enqueueCardGlobalAvailability(entity.id, entity.backendId, entity.syncVersion, unavailable)
            }
        } catch (_: Exception) {
            outbox.enqueueCardGlobalAvailability(entity.id, entity.backendId, entity.syncVersion, unavailable)
        }
    }

    override suspend fun deleteAllCards() {
        // Local only: nothing is pushed or queued, and only cards of the active group are removed.
        cardDao.deleteAllCards(activeGroupId)
    }

    override suspend fun incrementUsage(cardId: Int, timestamp: Long) {
        // Usage counts and sort timestamps here are changed locally only and are never pushed or
        // queued.
        cardDao.incrementUsage(cardId, timestamp)
    }

    override suspend fun updateSortOrder(cardId: Int, timestamp: Long) {
        cardDao.updateSortOrderByTimestamp(cardId, timestamp)
    }

    override suspend fun moveCardToTop(cardId: Int) {
        val entity = cardDao.getCardById(cardId) ?: return
        // The fixed sortOrder is the only difference from moveCardToBottom (1 here, -1 there). The
        // entity is written as stored, without mergeIntoStoredCard.
        val moved   = entity.copy(sortOrder = 1)
        cardDao.updateCard(moved)
        try { val r = syncService.upsertCard(moved); if (r.isFailure) outbox.enqueueCardUpsert(moved.id) }
        catch (_: Exception) { outbox.enqueueCardUpsert(moved.id) }
    }

    override suspend fun moveCardToBottom(cardId: Int) {
        val entity = cardDao.getCardById(cardId) ?: return
        val moved   = entity.copy(sortOrder = -1)
        cardDao.updateCard(moved)
        try { val r = syncService.upsertCard(moved); if (r.isFailure) outbox.enqueueCardUpsert(moved.id) }
        catch (_: Exception) { outbox.enqueueCardUpsert(moved.id) }
    }

}
