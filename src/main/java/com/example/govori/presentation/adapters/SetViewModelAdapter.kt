package com.example.govori.presentation.adapters

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.govori.data.SetEntity
import com.example.govori.data.mappers.toDomain
import com.example.govori.data.mappers.toEntity
import com.example.govori.data.mappers.toSetEntities
import com.example.govori.presentation.viewmodel.SetsViewModel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class SetViewModelAdapter(
    private val setsViewModel: SetsViewModel
) : ViewModel() {
    
    /**
     * Emits an empty list until the first upstream value arrives. Collection stops 5 seconds after
     * the last subscriber leaves, so a short gap such as a configuration change does not restart
     * the mapping.
     */
    val sets: StateFlow<List<SetEntity>> = setsViewModel.sets
        .map { it.toSetEntities() }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )
    
    /**
     * Exposes only the id of the active set; a null active set maps to null.
     */
    val activeSetId: StateFlow<Int?> = setsViewModel.activeSet
        .map { it?.id }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = null
        )
    
    /**
     * Passed through without a new scope, so its lifetime follows setsViewModel rather than this
     * adapter.
     */
    val isLoading: StateFlow<Boolean> = setsViewModel.isLoading
    
    val error: StateFlow<String?> = setsViewModel.error
    
    suspend fun saveSet(set: SetEntity) {
        setsViewModel.saveSet(set.toDomain())
    }
    
    fun deleteSet(setId: Int) {
        setsViewModel.deleteSet(setId)
    }
    
    suspend fun getSetById(setId: Int): SetEntity? {
        return setsViewModel.getSetById(setId)?.toEntity()
    }
    
    fun setActiveSet(setId: Int?) {
        setsViewModel.setActiveSet(setId)
    }
    
    suspend fun setExistsByName(name: String): Boolean {
        return false
    }
    
    fun clearError() {
        setsViewModel.clearError()
    }
    
    /**
     * Each call creates a separate StateFlow in viewModelScope that starts as an empty list.
     */
    fun observeUnavailableCardIdsForActiveSet(): StateFlow<List<Int>> {
        return setsViewModel.observeUnavailableCardIdsForActiveSet()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(5000),
                initialValue = emptyList()
            )
    }
    
    class Factory(
        private val setsViewModel: SetsViewModel
    ) : ViewModelProvider.Factory {
        /**
         * Accepts SetViewModelAdapter or any of its supertypes; any other class throws
         * IllegalArgumentException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(SetViewModelAdapter::class.java)) {
                @Suppress("UNCHECKED_CAST")
                return SetViewModelAdapter(setsViewModel) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
