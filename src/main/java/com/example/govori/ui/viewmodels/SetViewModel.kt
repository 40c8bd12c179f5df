/*
 * Manages sets, their links to categories and cards, and the active set, using setDao as the local
 * store and syncing each change to the server. Every write first changes the local database, then
 * tries an immediate push through syncService; if the push returns a failed Result or throws, the
 * change goes to the outbox instead. The active set id is kept in prefsManager and mirrored in
 * _activeSetId, and the observe functions follow that flow. The set lists are limited to the
 * active group, and the card filter is in-memory UI state only.
 */
package com.example.govori.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.data.CategoryEntity
import com.example.govori.data.SetDao
import com.example.govori.data.SetEntity
import com.example.govori.data.SetWithCards
import com.example.govori.data.SetWithCategories
import com.example.govori.network.SyncService
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.scopedToActiveGroup
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SetViewModel @Inject constructor(
    internal val setDao: SetDao,
    private val prefsManager: PrefsManager,
    private val syncService: SyncService,
    private val outbox: OutboxDispatcher
) : ViewModel() {

    // Sets visible inside the active group, via `scopedToActiveGroup`.
    val sets = prefsManager
        .scopedToActiveGroup { groupId -> setDao.getAll(groupId) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Same scoping as sets: starts as an empty list and stops collecting five seconds after the
     * last subscriber leaves.
     */
    val setsWithCategories = prefsManager
        .scopedToActiveGroup { groupId -> setDao.getAllSetsWithCategories(groupId) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Seeded from preferences right away, so readers get a value before the init collector runs;
     * setActiveSet and deleteSet also write it directly.
     */
    internal val _activeSetId = MutableStateFlow(prefsManager.activeSetId)

    // Expose active set ID as StateFlow
    val activeSetId: StateFlow<Int?> = _activeSetId

    init {
        // Observe changes to activeSetId from PrefsManager and update our internal state flow
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime, so changes made to the preference elsewhere show
            // up here; an equal value written twice does not re-emit.
            prefsManager.activeSetIdFlow.collect { id -> _activeSetId.value = id }
        }
    }

    // Card filter state
    enum class CardFilter {
        ALL,
        ACTIVE_SET,
        INACTIVE,
        UNAVAILABLE_IN_SET
    }

    // Stateful filter
    private val _cardFilter = MutableStateFlow(CardFilter.ACTIVE_SET)
    /**
     * Starts at ACTIVE_SET, and showAllCards starts false to match.
     */
    val cardFilter: StateFlow<CardFilter> = _cardFilter

    // True while the filter is ALL
    private val _showAllCards = MutableStateFlow(false)
    val showAllCards: StateFlow<Boolean> = _showAllCards

    /**
     * The callback runs in viewModelScope and is also called with null when no set has that id.
     */
    fun getSet(id: Int, onResult: (SetEntity?) -> Unit) {
        viewModelScope.launch { onResult(setDao.getById(id)) }
    }

    fun getSetWithCategories(id: Int, onResult: (SetWithCategories?) -> Unit) {
        viewModelScope.launch { onResult(setDao.getSetWithCategories(id)) }
    }

    fun addSet(name: String, onResult: (Long) -> Unit = {}) {
        viewModelScope.launch {
            // Reads the current value of the sets state flow, which is the initial empty list
            // until the group query has emitted.
            val currentSets = sets.first()
            // Appends after the highest order: sort orders 0, 1 and 4 give 5, and no sets gives -1
            // + 1 = 0.
            val newOrder = (currentSets.maxOfOrNull { it.sortOrder } ?: -1) + 1
            val id = setDao.insert(
                SetEntity(
                    name = name,
                    sortOrder = newOrder,
                    groupId = prefsManager.activeGroupId,
                )
            )
            // Re-reads the inserted row so the synced entity has its database id and defaults; if
            // the read returns null, nothing is pushed or queued.
            setDao.getById(id.toInt())?.let { syncSetUpsertOrQueue(it) }
            // Called with the new row id whether the push succeeded or was queued.
            onResult(id)
        }
    }

    fun updateSet(id: Int, name: String) {
        viewModelScope.launch {
            val set = setDao.getById(id)
            // An unknown id does nothing, with no local change and no sync.
            if (set != null) {
                val updatedSet = set.copy(name = name)
                setDao.update(updatedSet)
                syncSetUpsertOrQueue(updatedSet)
            }
        }
    }

    fun deleteSet(set: SetEntity) {
        viewModelScope.launch {
            // The active selection is cleared in preferences, in the flow and on the server before
            // the set is removed, so observers stop pointing at it.
            if (prefsManager.activeSetId == set.id) {
                prefsManager.activeSetId = null
                _activeSetId.value = null
                syncActiveSetOrQueue(null)
            }
            // The server delete is tried before the local soft delete, which stamps the row with
            // the current epoch milliseconds as a string.
            syncSetDeleteOrQueue(set)
            setDao.markDeleted(set.id, System.currentTimeMillis().toString())

            // The deleted id is filtered out explicitly in case the snapshot still holds it, then
            // the remaining sets are renumbered from 0.
            val currentList = sets.first().filter { it.id != set.id }
            updateOrder(currentList)
        }
    }

    fun updateOrder(reorderedSets: List<SetEntity>) {
        viewModelScope.launch {
            // Sort order becomes the list position, so [C, A, B] gives C=0, A=1, B=2; each row is
            // updated separately and no server push is made.
            reorderedSets.forEachIndexed { index, set -> setDao.update(set.copy(sortOrder = index)) }
        }
    }

    // Method to set active set and persist it to preferences

    fun setActiveSet(setId: Int?) {
        // Preferences and the flow change at once, before the coroutine starts, so the UI sees the
        // new set right away; only the server push is asynchronous.
        prefsManager.activeSetId = setId
        _activeSetId.value = setId
        viewModelScope.launch {
            syncActiveSetOrQueue(setId)
        }
    }

    // Card filter methods
    fun setCardFilter(filter: CardFilter) {
        _cardFilter.value = filter
        // showAllCards is set only here, so it stays in step with cardFilter only when both change
        // through this method.
        _showAllCards.value = (filter == CardFilter.ALL)
    }

    /**
     * Reads preferences directly instead of the activeSetId flow.
     */
    fun getActiveSetId(): Int? {
        return prefsManager.activeSetId
    }

    fun updateSetCategories(setId: Int, categories: List<CategoryEntity>) {
        viewModelScope.launch {
            // Get current categories before update
            val current = setDao.getSetCategoryCrossRefs(setId)
                .filter { it.deletedAt == null }
                .map { it.categoryId }
                .toSet()
            
            // Turning the ids into a set merges duplicate categories.
            val newCategoryIds = categories.map { it.id }.toSet()
            
            // Update local Room database
            setDao.updateSetCategories(setId, newCategoryIds.toList())
            
            // Sync additions and deletions to server
            val toAdd = newCategoryIds - current
            // Diffs against link refs that are not soft-deleted: current {1,2} and new {2,3} give
            // toAdd {3} and toRemove {1}.
            val toRemove = current - newCategoryIds
            
            toAdd.forEach { categoryId ->
                try {
                    val result = syncService.pushSetCategoryCreate(setId, categoryId)
                    // A failed Result and a thrown exception both queue that single link, so one
                    // failed category does not stop the rest.
                    if (result.isFailure) {
                        outbox.enqueueSetCategoryLink(setId, categoryId)
                    }
                } catch (e: Exception) {
                    outbox.enqueueSetCategoryLink(setId, categoryId)
                }
            }
            
            toRemove.forEach { categoryId ->
                try {
                    val result = syncService.pushSetCategoryDelete(setId, categoryId)
                    if (result.isFailure) {
                        outbox.enqueueSetCategoryUnlink(setId, categoryId)
                    }
                } catch (e: Exception) {
                    outbox.enqueueSetCategoryUnlink(setId, categoryId)
                }
            }
        }
    }
    
    fun updateCardSets(cardId: Int, setIds: List<Int>) {
        viewModelScope.launch {
            // Get current sets before update
            val current = setDao.getSetIdsForCard(cardId)
            
            // Update the local Room database
            setDao.updateCardSets(cardId, setIds)
            
            // Sync additions and deletions to server
            val toAdd = setIds.filter { it !in current }
            // These are list diffs, so an id repeated in setIds is pushed once for each time it
            // appears.
            val toRemove = current.filter { it !in setIds }
            
            toAdd.forEach { setId ->
                syncSetCardLinkOrQueue(setId, cardId, false)
            }
            
            toRemove.forEach { setId ->
                syncSetCardUnlinkOrQueue(setId, cardId)
            }
        }
    }
    
    suspend fun getSetIdsForCard(cardId: Int): List<Int> {
        return setDao.getSetIdsForCard(cardId)
    }
    
    /**
     * Uses the current snapshot of the active set; with no active set it returns an empty list
     * without asking the DAO.
     */
    suspend fun getCardIdsForActiveSet(): List<Int> {
        return activeSetId.value?.let { setId ->
            setDao.getCardIdsForSet(setId)
        } ?: emptyList()
    }
    
    /**
     * Reactive card ids in the active set. Switches to the new set's
     * card ids whenever the active set changes.
     */
    fun observeCardIdsForActiveSet(): Flow<List<Int>> =
        _activeSetId.flatMapLatest { setId ->
            if (setId == null) flowOf(emptyList<Int>())
            else setDao.observeCardIdsForSet(setId)
        }

    /** Reactive list of card ids unavailable in the active set. */
    fun observeUnavailableCardIdsForActiveSet(): Flow<List<Int>> =
        _activeSetId.flatMapLatest { setId ->
            if (setId == null) flowOf(emptyList<Int>())
            else setDao.getUnavailableCardIdsForSetAsFlow(setId)
        }
    
    fun toggleCardAvailabilityInSet(cardId: Int) {
        viewModelScope.launch {
            activeSetId.value?.let { setId ->
                val isCurrentlyUnavailable = setDao.isCardUnavailableInSet(setId, cardId) ?: false
                // newState is the new "unavailable" flag and is passed as such to both the DAO and
                // the sync.
                val newState = !isCurrentlyUnavailable
                setDao.updateCardAvailabilityInSet(setId, cardId, newState)
                syncSetCardAvailabilityOrQueue(setId, cardId, newState)
            }
        }
    }
    
    fun addCardToSetAsUnavailable(cardId: Int) {
        viewModelScope.launch {
            activeSetId.value?.let { setId ->
                setDao.addCardToSetAsUnavailable(setId, cardId)
                // The link is pushed with unavailable = true, so the server gets the same state as
                // the local insert.
                syncSetCardLinkOrQueue(setId, cardId, true)
            }
        }
    }
    
    suspend fun getUnavailableCardIdsForActiveSet(): List<Int> {
        return activeSetId.value?.let { setId ->
            setDao.getUnavailableCardIdsForSet(setId)
        } ?: emptyList()
    }
    
    suspend fun getAvailableCardIdsForActiveSet(): List<Int> {
        return activeSetId.value?.let { setId ->
            setDao.getAvailableCardIdsForSet(setId)
        } ?: emptyList()
    }

    fun getSetWithCards(setId: Int, onResult: (SetWithCards?) -> Unit) {
        viewModelScope.launch { onResult(setDao.getSetWithCards(setId)) }
    }

    /**
     * Only the set id is queued, not the entity. Internal, unlike the other sync helpers, so it
     * can be called from outside this class.
     */
    internal suspend fun syncSetUpsertOrQueue(set: SetEntity) {
        try {
            val result = syncService.upsertSet(set)
            if (result.isFailure) outbox.enqueueSetUpsert(set.id)
        } catch (_: Exception) {
            outbox.enqueueSetUpsert(set.id)
        }
    }

    private suspend fun syncSetDeleteOrQueue(set: SetEntity) {
        try {
            val result = syncService.deleteSetOnServer(set)
            if (result.isFailure) outbox.enqueueSetDelete(set.id)
        } catch (_: Exception) {
            outbox.enqueueSetDelete(set.id)
        }
    }

    private suspend fun syncActiveSetOrQueue(setId: Int?) {
        try {
            // A null id is pushed or queued as-is and stands for clearing the active set on the
            // server.
            val result = syncService.pushActiveSet(setId)
            if (result.isFailure) outbox.enqueueActiveSet(setId)
        } catch (_: Exception) {
            outbox.enqueueActiveSet(setId)
        }
    }

    /**
     * unavailable is carried into both the push and the queued entry, so a retried link keeps the
     * availability it was created with.
     */
    private suspend fun syncSetCardLinkOrQueue(setId: Int, cardId: Int, unavailable: Boolean) {
        try {
            val result = syncService.pushSetCardCreate(setId, cardId, unavailable)
            if (result.isFailure) outbox.enqueueSetCardLink(setId, cardId, unavailable)
        } catch (_: Exception) {
            outbox.enqueueSetCardLink(setId, cardId, unavailable)
        }
    }

    private suspend fun syncSetCardUnlinkOrQueue(setId: Int, cardId: Int) {
        try {
            val result = syncService.pushSetCardDelete(setId, cardId)
            if (result.isFailure) outbox.enqueueSetCardUnlink(setId, cardId)
        } catch (_: Exception) {
            outbox.enqueueSetCardUnlink(setId, cardId)
        }
    }

    /**
     * Queues the same flag it tried to push, so a retry sends the state the local database already
     * holds.
     */
    private suspend fun syncSetCardAvailabilityOrQueue(setId: Int, cardId: Int, unavailable: Boolean) {
        try {
            val result = syncService.pushSetCardAvailability(setId, cardId, unavailable)
            if (result.isFailure) outbox.enqueueSetCardAvailability(setId, cardId, unavailable)
        } catch (_: Exception) {
            outbox.enqueueSetCardAvailability(setId, cardId, unavailable)
        }
    }
}
