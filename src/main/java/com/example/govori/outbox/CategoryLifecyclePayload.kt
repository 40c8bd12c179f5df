package com.example.govori.outbox

import kotlinx.serialization.Serializable

// Жизненный цикл категории.
@Serializable
data class CategoryLifecyclePayload(
    val localCategoryId: Int,
    val backendId: Int? = null,
    // Версия синка категории. Дефолт 1.
    val syncVersion: Int = 1,
)
