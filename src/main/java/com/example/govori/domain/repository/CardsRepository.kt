package com.example.govori.domain.repository

import com.example.govori.domain.model.Card
import kotlinx.coroutines.flow.Flow

/**
 * Интерфейс репозитория для работы с карточками (кнопками).
 * 
 * Определяет набор методов для доступа к данным карточек, поддержку реактивности через `Flow`
 * и управление удалением (мягким и окончательным).
 */
interface CardsRepository {
    /**
     * Сохраняет новую карточку в базу данных.
     * @param card Карточка для сохранения.
     * @return ID вставленной записи.
     */
    suspend fun saveCard(card: Card): Long

    /**
     * Получает все активные (не помещенные в корзину) карточки.
     * @return `Flow`, испускающий список карточек.
     */
    fun getAllCards(): Flow<List<Card>>

    /**
     * Получает карточку по её уникальному ID.
     * @param cardId ID карточки.
     * @return Модель `Card` или `null`.
     */
    suspend fun getCardById(cardId: Int): Card?
    
    /**
     * Удаляет карточку (переносит в корзину).
     * @param cardId ID карточки для удаления.
     */
    suspend fun deleteCard(cardId: Int)

    /**
     * Обновляет данные существующей карточки.
     * @param card Карточка с обновленными полями.
     */
    suspend fun updateCard(card: Card)

    /**
     * Получает список удаленных карточек (корзина).
     * @return `Flow`, испускающий список удаленных карточек.
     */
    fun getDeletedCards(): Flow<List<Card>>

    /**
     * Восстанавливает карточку из корзины.
     * @param cardId ID карточки для восстановления.
     */
    suspend fun restoreCard(cardId: Int)

    /**
     * Окончательно удаляет карточку из базы данных.
     * @param cardId ID карточки для удаления.
     */
    suspend fun hardDeleteCard(cardId: Int)

    /**
     * Удаляет все активные карточки из базы данных.
     * Используется для полного сброса данных.
     */
    suspend fun deleteAllCards()

    /**
     * Получает карточки конкретной категории.
     * @param categoryId ID категории.
     * @return `Flow`, испускающий список карточек.
     */
    fun getCardsByCategory(categoryId: Int): Flow<List<Card>>

    /**
     * Получает карточки, отсортированные по счетчику использования.
     * @param ascending Сортировка по возрастанию.
     * @return `Flow`, испускающий список карточек, отсортированных по счетчику использования.
     */
    fun getCardsByUsageCount(ascending: Boolean = false): Flow<List<Card>>

    /**
     * Получает карточки, отсортированные по дате последнего использования.
     * @param ascending Сортировка по возрастанию (старые сначала).
     * @return `Flow`, испускающий список карточек.
     */
    fun getCardsByLastUsed(ascending: Boolean = false): Flow<List<Card>>

    /**
     * Обновляет глобальные данные об использовании карточки (счетчик и время).
     * @param cardId ID карточки.
     * @param timestamp Время использования.
     */
    suspend fun incrementUsage(cardId: Int, timestamp: Long)

    /**
     * Устанавливает глобальную доступность кнопки.
     * @param cardId ID карточки.
     * @param unavailable `true`, если кнопка недоступна.
     */
    suspend fun setCardGlobalAvailability(cardId: Int, unavailable: Boolean)

    /**
     * Получает карточки, входящие в коллекцию.
     * @param setId ID коллекции.
     * @return `Flow`, испускающий список карточек.
     */
    fun getCardsForSet(setId: Int): Flow<List<Card>>

    /**
     * Live cards of the active group that belong to no set.
     */
    fun getUnassignedCards(): Flow<List<Card>>

    /**
     * Обновляет порядок сортировки карточки.
     * @param cardId ID карточки.
     * @param timestamp Метка времени, задающая новый порядок.
     */
    suspend fun updateSortOrder(cardId: Int, timestamp: Long)

    /**
     * Получает кнопки, отсортированные "вручную" (по полю sortOrder).
     * @param ascending Сортировка по возрастанию.
     * @return `Flow`, испускающий список карточек.
     */
    fun getCardsByCustomOrder(ascending: Boolean = true): Flow<List<Card>>

    /**
     * Перемещает карточку в самый низ своей группы.
     * @param cardId ID карточки.
     */
    suspend fun moveCardToBottom(cardId: Int)

    /**
     * Перемещает карточку в самый верх своей группы.
     * @param cardId ID карточки.
     */
    suspend fun moveCardToTop(cardId: Int)
}
