/*
 * Exposes sets for a UI through three repository streams: all sets, deleted sets and the active
 * set. Each is held as a StateFlow that runs only while collected, plus a five-second grace
 * period. Mutations run in viewModelScope and share the isLoading and error flows: loading is
 * raised before the repository call and lowered in a finally block, and any failure writes a
 * message into error. The AndWait variants suspend and rethrow, while the fire-and-forget wrappers
 * swallow the rethrown exception. The per-set card queries pass repository flows straight through,
 * and the active-set variants re-point them whenever the active set changes.
 */
package com.example.govori.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.domain.model.Set
import com.example.govori.domain.repository.SetsRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class SetsViewModel @Inject constructor(
    private val setsRepository: SetsRepository
) : ViewModel() {

    /**
     * One flag is shared by every operation that touches it; setActiveSet and the card operations
     * never change it.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Holds the last failure message; null means no error to show. It is cleared at the start of
     * each loading operation and by clearError.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the repository flow alive for 5 seconds after the last collector
     * leaves, so a quick resubscribe does not restart it. Collectors see emptyList until the
     * repository's first emission.
     */
    val sets: StateFlow<List<Set>> = setsRepository.getAllSets()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    val deletedSets: StateFlow<List<Set>> = setsRepository.getDeletedSets()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Starts as null, so early collectors cannot tell "no active set" from "not loaded yet".
     */
    val activeSet: StateFlow<Set?> = setsRepository.getActiveSet()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = null
        )

    fun saveSet(set: Set) {
        viewModelScope.launch {
            // saveSetAndWait has already stored the message in error and then rethrows.
            // runCatching discards that rethrow so the launched coroutine does not fail.
            runCatching { saveSetAndWait(set) }
        }
    }

    /**
     * Suspends until the repository finishes. On failure it both sets error and throws, so a
     * caller can await the result and react.
     */
    suspend fun saveSetAndWait(set: Set) {
        try {
            _isLoading.value = true
            _error.value = null
            setsRepository.saveSet(set)
        } catch (e: Exception) {
            // Exceptions without a message fall back to this fixed text, so error is never null
            // after a failure.
            _error.value = e.message ?: "Failed to save set"
            throw e
        } finally {
            // Runs on success, failure and cancellation alike, so loading never stays stuck at
            // true.
            _isLoading.value = false
        }
    }

    fun updateSet(set: Set) {
        viewModelScope.launch {
            runCatching { updateSetAndWait(set) }
        }
    }

    suspend fun updateSetAndWait(set: Set) {
        try {
            _isLoading.value = true
            _error.value = null
            setsRepository.updateSet(set)
        } catch (e: Exception) {
            _error.value = e.message ?: "Failed to update set"
            throw e
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Forwards the ordered id list unchanged. Failures are only reported through error and are not
     * rethrown.
     */
    fun reorderSets(reorderedIds: List<Int>) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                setsRepository.reorderSets(reorderedIds)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to reorder sets"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun deleteSet(setId: Int) {
        viewModelScope.launch {
            runCatching { deleteSetAndWait(setId) }
        }
    }

    suspend fun deleteSetAndWait(setId: Int) {
        try {
            _isLoading.value = true
            _error.value = null
            setsRepository.deleteSet(setId)
        } catch (e: Exception) {
            _error.value = e.message ?: "Failed to delete set"
            throw e
        } finally {
            _isLoading.value = false
        }
    }

    /**
     * Same messages and loading handling as deleteSet(setId), but it passes the whole Set to the
     * repository and has no awaiting variant.
     */
    fun deleteSet(set: Set) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                setsRepository.deleteSet(set)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to delete set"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun restoreSet(setId: Int) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                setsRepository.restoreSet(setId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to restore set"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Reports failures with its own message, separate from the soft-delete message.
     */
    fun hardDeleteSet(setId: Int) {
        viewModelScope.launch {
            try {
                _isLoading.value = true
                _error.value = null
                setsRepository.hardDeleteSet(setId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to permanently delete set"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Passes null straight to the repository and does not touch isLoading. Errors are only
     * recorded, not cleared first.
     */
    fun setActiveSet(setId: Int?) {
        viewModelScope.launch {
            try {
                setsRepository.setActiveSet(setId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to set active set"
            }
        }
    }

    /**
     * Suspends on the caller's coroutine and shares no loading or error state. A null result comes
     * directly from the repository.
     */
    suspend fun getSetById(setId: Int): Set? {
        return setsRepository.getSetById(setId)
    }

    suspend fun getCardIdsForSet(setId: Int): List<Int> {
        return setsRepository.getCardIdsForSet(setId)
    }

    /**
     * Each call returns a new repository flow; nothing is cached or shared here.
     */
    fun getUnavailableCardIdsForSet(setId: Int): Flow<List<Int>> {
        return setsRepository.getUnavailableCardIdsForSet(setId)
    }

    fun observeUnavailableCardIdsForActiveSet(): Flow<List<Int>> {
        // flatMapLatest cancels the inner flow on each new active set. If the active set changes
        // from id 3 to null, collection of set 3's ids stops and a single empty list is emitted.
        return activeSet.flatMapLatest { set ->
            if (set != null) {
                getUnavailableCardIdsForSet(set.id)
            } else {
                flowOf(emptyList())
            }
        }
    }

    /**
     * Same switching as observeUnavailableCardIdsForActiveSet, but over all card ids of the active
     * set.
     */
    fun observeCardIdsForActiveSet(): Flow<List<Int>> {
        return activeSet.flatMapLatest { set ->
            if (set != null) {
                setsRepository.observeCardIdsForSet(set.id)
            } else {
                flowOf(emptyList())
            }
        }
    }

    fun observeCardIdsForSet(setId: Int): Flow<List<Int>> {
        return setsRepository.observeCardIdsForSet(setId)
    }

    /**
     * Passes no set id, so which set is affected is decided by the repository. Errors are only
     * written to error.
     */
    fun toggleCardAvailabilityInSet(cardId: Int) {
        viewModelScope.launch {
            try {
                setsRepository.toggleCardAvailabilityInSet(cardId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to toggle card availability"
            }
        }
    }

    /**
     * Targets an explicit set rather than leaving the choice to the repository.
     */
    fun toggleCardAvailabilityInSet(setId: Int, cardId: Int) {
        viewModelScope.launch {
            try {
                setsRepository.toggleCardAvailabilityInSet(setId, cardId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to toggle card availability"
            }
        }
    }

    /**
     * Like the one-argument toggle, this leaves the choice of target set to the repository.
     */
    fun addCardToSetAsUnavailable(cardId: Int) {
        viewModelScope.launch {
            try {
                setsRepository.addCardToSetAsUnavailable(cardId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to add card as unavailable"
            }
        }
    }

    fun addCardToSetAsUnavailable(setId: Int, cardId: Int) {
        viewModelScope.launch {
            try {
                setsRepository.addCardToSetAsUnavailable(setId, cardId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to add card as unavailable"
            }
        }
    }

    /**
     * Failures are recorded but never rethrown, and isLoading is not raised.
     */
    fun addCardToSet(setId: Int, cardId: Int) {
        viewModelScope.launch {
            try {
                setsRepository.addCardToSet(setId, cardId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to add card to set"
            }
        }
    }

    fun removeCardFromSet(setId: Int, cardId: Int) {
        viewModelScope.launch {
            try {
                setsRepository.removeCardFromSet(setId, cardId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to remove card from set"
            }
        }
    }

    /**
     * Only resets the message; it does not cancel or retry the operation that failed.
     */
    fun clearError() {
        _error.value = null
    }
}
