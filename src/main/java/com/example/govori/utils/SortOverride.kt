package com.example.govori.utils

/** Поправки порядка сортировки и частоты использования. */
data class SortOverride(
    val sortOrder: Int? = null,
    val boost: Int? = null,
    val usageCount: Int? = null,
)
