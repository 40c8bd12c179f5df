/*
 * Links one card to one set by their ids, with per-pair availability, ordering, boost, usage and
 * sync fields.
 */
package com.example.govori.data

data class SetCardCrossRef(
    val setId: Int,
    val cardId: Int,
    val unavailableInSet: Boolean = false,
    val sortOrder: Int? = null,
    val boost: Int = 0,
    val usageCount: Int = 0,
    val lastUsedAt: Long? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val syncVersion: Int = 1
)
