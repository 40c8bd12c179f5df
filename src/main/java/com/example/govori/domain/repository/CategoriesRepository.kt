package com.example.govori.domain.repository

import com.example.govori.domain.model.Category
import kotlinx.coroutines.flow.Flow

/**
 * Интерфейс репозитория для работы с категориями.
 * Определяет CRUD операции над категориями.
 */
interface CategoriesRepository {
    /**
     * Сохраняет новую категорию.
     * @param category Модель категории.
     * @return ID новой записи.
     */
    suspend fun saveCategory(category: Category): Long

    /**
     * Получает все активные (не помещенные в корзину) категории.
     * @return `Flow`, испускающий список категорий.
     */
    fun getAllCategories(): Flow<List<Category>>

    /**
     * Получает категорию по её ID.
     * @param categoryId ID категории.
     * @return Модель `Category` или `null`.
     */
    suspend fun getCategoryById(categoryId: Int): Category?

    /**
     * Удаляет категорию.
     * @param category Категория для удаления.
     */
    suspend fun deleteCategory(category: Category)

    /**
     * Обновляет данные категории.
     * @param category Категория с обновленными полями.
     */
    suspend fun updateCategory(category: Category)

    /**
     * Получает список удаленных категорий (из корзины).
     * @return `Flow`, испускающий список удаленных категорий.
     */
    fun getDeletedCategories(): Flow<List<Category>>

    /**
     * Восстанавливает категорию из корзины.
     * @param categoryId ID категории для восстановления.
     */
    suspend fun restoreCategory(categoryId: Int)

    /**
     * Окончательно удаляет категорию.
     * @param categoryId ID категории для удаления.
     */
    suspend fun hardDeleteCategory(categoryId: Int)

    /**
     * Удаляет все активные категории.
     */
    suspend fun deleteAllCategories()

    /**
     * Удаляет категорию по её ID.
     * @param categoryId ID категории.
     */
    suspend fun deleteCategory(categoryId: Int)

    /**
     * Проверяет существование категории с таким именем.
     * @param name Название категории.
     * @return `true`, если категория существует.
     */
    suspend fun categoryExistsByName(name: String): Boolean

    /**
     * Обновляет список категорий (обычно для изменения порядка).
     * @param categories Список категорий.
     */
    suspend fun updateCategories(categories: List<Category>)

    /**
     * Получает категории, которые содержат хотя бы одну кнопку.
     * @return `Flow`, испускающий список непустых категорий.
     */
    fun getCategoriesWithCards(): Flow<List<Category>>

}
