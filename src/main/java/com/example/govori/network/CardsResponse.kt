package com.example.govori.network

/**
 * Ответ со списком карточек.
 */
data class CardsResponse(
    val success: Boolean,
    val cards: List<BackendCard>? = null,
    val error: String? = null
)
