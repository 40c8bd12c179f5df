/*
 * Exposes category lists from the repository as StateFlows and runs each change to categories in a
 * coroutine on viewModelScope, reporting progress through a loading flag and an error message.
 * Every method that changes data follows one pattern: set loading on, clear the error, call the
 * repository, store the exception message on failure, and turn loading off in finally. The three
 * list flows only collect from the repository while observed, and stay active for five seconds
 * after the last observer leaves. moveCategory reads from categories.value, so it depends on that
 * flow being collected.
 */
package com.example.govori.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.domain.model.Category
import com.example.govori.domain.repository.CategoriesRepository
import com.example.govori.utils.getNormalizedOrder
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class CategoriesViewModel @Inject constructor(
    private val categoriesRepository: CategoriesRepository
) : ViewModel() {

    // Loading state
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Error state
    private val _error = MutableStateFlow<String?>(null)
    /**
     * Holds the message of the latest failed operation; it is reset to null when any operation
     * starts or when clearError is called.
     */
    val error: StateFlow<String?> = _error.asStateFlow()

    // Categories data
    val categories: StateFlow<List<Category>> = categoriesRepository
        .getAllCategories()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Shared like categories, so the empty initial list is indistinguishable from a repository
     * result that really is empty until the first emission arrives.
     */
    val categoriesWithCards: StateFlow<List<Category>> = categoriesRepository
        .getCategoriesWithCards()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    val deletedCategories: StateFlow<List<Category>> = categoriesRepository
        .getDeletedCategories()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    fun saveCategory(category: Category) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                categoriesRepository.saveCategory(category)
            } catch (e: Exception) {
                // The fallback text is used when the exception carries no message.
                _error.value = e.message ?: "Failed to save category"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun updateCategory(category: Category) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                categoriesRepository.updateCategory(category)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to update category"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun deleteCategory(categoryId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                categoriesRepository.deleteCategory(categoryId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to delete category"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Overload taking the whole object instead of an id; it reports failures with the same message
     * as the id version.
     */
    fun deleteCategory(category: Category) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                categoriesRepository.deleteCategory(category)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to delete category"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun restoreCategory(categoryId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                categoriesRepository.restoreCategory(categoryId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to restore category"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Calls a different repository method than deleteCategory and uses its own error text, so the
     * two must not be merged.
     */
    fun hardDeleteCategory(categoryId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                categoriesRepository.hardDeleteCategory(categoryId)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to permanently delete category"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Unlike the mutators, this does not touch isLoading or error, so any exception from the
     * repository reaches the caller.
     */
    suspend fun getCategoryById(categoryId: Int): Category? {
        return categoriesRepository.getCategoryById(categoryId)
    }

    /**
     * Also passes repository exceptions straight to the caller.
     */
    suspend fun categoryExistsByName(name: String): Boolean {
        return categoriesRepository.categoryExistsByName(name)
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * For a list A, B, C, each item gets sortOrder getNormalizedOrder(0), (1) and (2)
     * respectively, with boost reset to 0. All rows are then sent in a single updateCategories
     * call.
     */
    fun updateOrder(reorderedCategories: List<Category>) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // Assign normalized positions by list index and clear any pending step (boost)
                val updatedCategories = reorderedCategories.mapIndexed { index, category ->
                    category.copy(sortOrder = getNormalizedOrder(index), boost = 0)
                }
                categoriesRepository.updateCategories(updatedCategories)
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to update categories order"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun moveCategory(categoryId: Int, direction: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // categories keeps its initial empty list until something collects it, so the
                // lookup can miss. It also misses for an id absent from that list, and in either
                // case nothing is written and no error is set.
                val currentCategory = categories.value.find { it.id == categoryId }
                if (currentCategory != null) {
                    // Direction is inverted into the boost step: a negative direction (move up)
                    // stores 1, anything else, including 0, stores -1. Only the step is written here;
                    // applying it to the order is left to the repository.
                    val sortStep = if (direction < 0) 1 else -1
                    // For example, direction -3 gives boost 1, and direction 2 gives boost -1. The
                    // category is otherwise unchanged, so its sortOrder stays as read.
                    val updatedCategory = currentCategory.copy(boost = sortStep)
                    categoriesRepository.updateCategory(updatedCategory)
                }
            } catch (e: Exception) {
                // This covers failures from updateCategory only; a missing category never reaches
                // this branch.
                _error.value = e.message ?: "Failed to move category"
            } finally {
                _isLoading.value = false
            }
        }
    }
}
