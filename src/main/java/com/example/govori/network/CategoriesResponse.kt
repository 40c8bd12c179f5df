package com.example.govori.network

/**
 * Ответ со списком категорий.
 */
data class CategoriesResponse(
    val success: Boolean,
    val categories: List<BackendCategory>? = null,
    val error: String? = null
)
