package com.example.govori.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cards")
data class CardEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val groupId: Int = -1, // Связь с группой
    val name: String, // Текст для вставки (slot)
    val eventLink: String? = null, // Ссылка из пула ивентов
    val bgColor: String? = null, // Цвет фона (если не слайс)
    val bgClass: String? = null, // Класс фона (слайс или null)
    val textColor: String? = null, // Цвет текста (если не слайс)
    val textClass: String? = null, // Класс текста (слайс или null)
    val borderWidth: Int = 0, // Ширина обводки карточки (0 = нет)
    val imagePath: String? = null, // Путь к картинке
    val thumbPath: String? = null, // Путь к миниатюрке
    val audioPath: String? = null, // Путь к аудио-файлу
    val categoryId: Int? = null, // ID категории
    val usageCount: Int = 0, // Счётчик использований
    val lastUsedAt: Long? = null, // Время последнего использования (timestamp)
    val sortOrder: Int = 0, // Порядок сортировки
    val boost: Int = 0, // Буст видимости
    // Поля для сервера (общая база карт)
    val backendId: Int? = null, // ID на сервере
    val unavailableNow: Boolean = false, // Карта сейчас недоступна
    // Sync-поля
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val syncVersion: Int = 1,
)
