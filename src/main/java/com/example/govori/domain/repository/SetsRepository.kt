package com.example.govori.domain.repository

import com.example.govori.domain.model.Set
import com.example.govori.utils.InsertPosition
import kotlinx.coroutines.flow.Flow

/**
 * Интерфейс репозитория для работы с коллекциями (Sets).
 * 
 * Управляет жизненным циклом коллекций, их активным состоянием и связями с карточками.
 */
interface SetsRepository {
    /**
     * Сохраняет новую коллекцию.
     * @param set Модель коллекции.
     * @return ID новой записи.
     */
    suspend fun saveSet(set: Set): Long

    /**
     * Получает все активные (не помещенные в корзину) коллекции.
     * @return `Flow`, испускающий список коллекций.
     */
    fun getAllSets(): Flow<List<Set>>

    /**
     * Получает текущую активную коллекцию.
     * @return `Flow`, испускающий активную коллекцию или `null`.
     */
    fun getActiveSet(): Flow<Set?>

    /**
     * Получает коллекцию по её ID.
     * @param setId ID коллекции.
     * @return Модель `Set` или `null`.
     */
    suspend fun getSetById(setId: Int): Set?

    /**
     * Обновляет данные коллекции.
     * @param set Коллекция с обновленными полями.
     */
    suspend fun updateSet(set: Set)

    /**
     * Удаляет коллекцию (переносит в корзину).
     * @param set Коллекция для удаления.
     */
    suspend fun deleteSet(set: Set)

    /**
     * Удаляет коллекцию по её ID.
     * @param setId ID коллекции.
     */
    suspend fun deleteSet(setId: Int)

    /**
     * Получает список удаленных коллекций (корзина).
     * @return `Flow`, испускающий список удаленных коллекций.
     */
    fun getDeletedSets(): Flow<List<Set>>

    /**
     * Восстанавливает коллекцию из корзины.
     * @param setId ID коллекции.
     */
    suspend fun restoreSet(setId: Int)

    /**
     * Окончательно удаляет коллекцию.
     * @param setId ID коллекции.
     */
    suspend fun hardDeleteSet(setId: Int)

    /**
     * Удаляет все активные коллекции.
     */
    suspend fun deleteAllSets()

    // --- Many-to-Many: Set Placements ---

    /**
     * Наблюдает за списком ID кнопок, добавленных в коллекцию.
     * @param setId ID коллекции.
     * @return `Flow`, испускающий список ID кнопок.
     */
    fun observeCardIdsForSet(setId: Int): Flow<List<Int>>

    /**
     * Добавляет кнопку в коллекцию.
     * @param setId ID коллекции.
     * @param cardId ID кнопки.
     */
    suspend fun addCardToSet(setId: Int, cardId: Int)

    /**
     * Удаляет кнопку из коллекции.
     * @param setId ID коллекции.
     * @param cardId ID кнопки.
     */
    suspend fun removeCardFromSet(setId: Int, cardId: Int)

    /**
     * Возвращает только те ID кнопок, которые ДОБАВЛЕНЫ в коллекцию.
     */
    suspend fun getCardIdsForSet(setId: Int): List<Int>

    // --- Many-to-Many: Set Availability ---

    /**
     * Поток ID кнопок, недоступных в коллекции.
     */
    fun getUnavailableCardIdsForSet(setId: Int): kotlinx.coroutines.flow.Flow<List<Int>>

    /**
     * Метод переключения доступности кнопки в коллекции.
     */
    suspend fun toggleCardAvailabilityInSet(setId: Int, cardId: Int)

    /**
     * Переключает доступность кнопки без явного указания коллекции.
     */
    suspend fun toggleCardAvailabilityInSet(cardId: Int)

    /**
     * Adds the card to the given set and marks it unavailable there, so the card is placed in the
     * set but excluded from the set's available cards. The set is named explicitly here, unlike
     * the overload below that takes only the card ID.
     */
    suspend fun addCardToSetAsUnavailable(setId: Int, cardId: Int)

    /**
     * Добавляет кнопку как недоступную без явного указания коллекции.
     */
    suspend fun addCardToSetAsUnavailable(cardId: Int)

    /**
     * Добавляет новую кнопку в коллекцию с учётом позиции вставки.
     */
    suspend fun addNewCardToSet(
        setId: Int,
        cardId: Int,
        parentCategoryId: Int?,
        insertPosition: InsertPosition,
        boost: Int
    )
    
    // --- Позиционирование и Активность ---
    
    /**
     * Устанавливает активную коллекцию.
     * @param setId ID коллекции или `null` для сброса.
     */
    suspend fun setActiveSet(setId: Int?)

    /**
     * Переупорядочивает коллекции.
     * @param reorderedIds Список ID в нужном порядке.
     */
    suspend fun reorderSets(reorderedIds: List<Int>)
}
