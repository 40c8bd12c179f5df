package com.example.govori.network

/**
 * Краткие данные категории: только id.
 */
data class CategoryBrief(
    val id: Int? = null
)
