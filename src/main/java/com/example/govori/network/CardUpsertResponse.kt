package com.example.govori.network

/**
 * Ответ сохранения карточки: id, card и ошибка.
 */
data class CardUpsertResponse(
    val success: Boolean,
    val id: Int? = null,
    val card: CardBrief? = null,
    val error: String? = null
)
