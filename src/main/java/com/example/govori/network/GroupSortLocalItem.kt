package com.example.govori.network

/**
 * Local counterpart of GroupSortItem, keyed by a local item id rather than the server id.
 */
data class GroupSortLocalItem(
    val itemType: String,
    val localItemId: Int,
    val order: Int? = null, // Позиция в глобальном списке
    val boost: Int? = null  // Кастомный вес (опционально)
)
