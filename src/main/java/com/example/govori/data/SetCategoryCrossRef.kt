/*
 * Links one category to one set by their ids; only the two ids lack defaults.
 */
package com.example.govori.data

data class SetCategoryCrossRef(
    val setId: Int,
    val categoryId: Int,
    val sortOrder: Int? = null,
    val boost: Int = 0,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val syncVersion: Int = 1
)
