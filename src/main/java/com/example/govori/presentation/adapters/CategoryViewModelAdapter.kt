/*
 * Wraps a CategoriesViewModel so callers work with CategoryEntity instead of domain Category.
 * Reads are mapped to entities, and writes are mapped back to domain before being passed on. The
 * categories list is re-collected into a StateFlow held in this adapter's own viewModelScope,
 * while loading and error state come straight from the wrapped model. Callback-style methods
 * launch coroutines in viewModelScope and reuse the same wrapped calls.
 */
package com.example.govori.presentation.adapters

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.govori.data.CategoryEntity
import com.example.govori.data.mappers.toCategoryEntities
import com.example.govori.data.mappers.toDomain
import com.example.govori.data.mappers.toEntity
import com.example.govori.domain.model.Category
import com.example.govori.presentation.viewmodel.CategoriesViewModel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CategoryViewModelAdapter(
    private val categoriesViewModel: CategoriesViewModel
) : ViewModel() {

    // Преобразуем доменные модели в Entity
    val categories: StateFlow<List<CategoryEntity>> = categoriesViewModel.categories
        .map { domainCategories -> domainCategories.toCategoryEntities() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The wrapped model's flow is shared as is, so clearError on either object resets what both
     * expose.
     */
    val isLoading: StateFlow<Boolean> = categoriesViewModel.isLoading

    val error: StateFlow<String?> = categoriesViewModel.error

    // Адаптированные методы
    suspend fun saveCategory(category: CategoryEntity) {
        categoriesViewModel.saveCategory(category.toDomain())
    }

    /**
     * Delegates immediately; unlike saveCategory it is not suspend, so any asynchronous work
     * happens inside the wrapped model.
     */
    fun deleteCategory(categoryId: Int) {
        categoriesViewModel.deleteCategory(categoryId)
    }

    suspend fun getCategoryById(categoryId: Int): CategoryEntity? {
        return categoriesViewModel.getCategoryById(categoryId)?.toEntity()
    }

    suspend fun categoryExistsByName(name: String): Boolean {
        return categoriesViewModel.categoryExistsByName(name)
    }

    fun clearError() {
        categoriesViewModel.clearError()
    }

    // Методы для совместимости с существующим кодом
    fun getCategory(id: Int, onResult: (CategoryEntity?) -> Unit) {
        // If the adapter is cleared before the lookup finishes, the coroutine is cancelled and
        // onResult is never called.
        viewModelScope.launch {
            val category = categoriesViewModel.getCategoryById(id)?.toEntity()
            onResult(category)
        }
    }

    fun addCategory(name: String) {
        viewModelScope.launch {
            // Only the name is set; every other field takes its default from Category.
            val domainCategory = Category(name = name)
            categoriesViewModel.saveCategory(domainCategory)
        }
    }

    fun updateCategory(id: Int, name: String) {
        viewModelScope.launch {
            // An unknown id ends the update silently, with no save and no error.
            val existingCategory = categoriesViewModel.getCategoryById(id)
            existingCategory?.let {
                val updatedCategory = it.copy(name = name)
                categoriesViewModel.saveCategory(updatedCategory)
            }
        }
    }

    fun deleteCategory(category: CategoryEntity) {
        categoriesViewModel.deleteCategory(category.id)
    }

    class Factory(private val categoriesViewModel: CategoriesViewModel) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a request for a supertype such as ViewModel itself.
            if (modelClass.isAssignableFrom(CategoryViewModelAdapter::class.java)) {
                return CategoryViewModelAdapter(categoriesViewModel) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    /**
     * The list is ignored, so stored order stays as it was.
     */
    fun updateOrder(reorderedCategories: List<CategoryEntity>) {
        // Изменение порядка не поддерживается
    }

}
