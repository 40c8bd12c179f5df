package com.example.govori.domain.model

/**
 * Модель коллекции карточек (Set).
 *
 * @property id Уникальный идентификатор.
 * @property name Название коллекции.
 * @property description Описание коллекции.
 * @property backendId Идентификатор коллекции на сервере.
 * @property isActive Флаг активности коллекции.
 * @property sortOrder Порядок сортировки для отображения в списке.
 * @property showCategoriesOnMainScreen Показывать категории на главном экране.
 * @property showDisabledCards Показывать недоступные карточки.
 * @property enableSwipesOnMain Включать свайпы на главном экране (по умолчанию true).
 * @property clickCardBehavior Поведение при нажатии на карточку.
 */
data class Set(
    val id: Int = 0, 
    val name: String,
    val description: String? = null,
    val backendId: Int? = null,
    val isActive: Boolean = false,
    val sortOrder: Int = 0,
    
    // Поля для управления видимостью на главном экране
    val showCategoriesOnMainScreen: Boolean = true,
    val showDisabledCards: Boolean? = null,
    val enableSwipesOnMain: Boolean = true,
    
    // Поле для управления поведением при нажатии на карточку
    val clickCardBehavior: String? = null
)
