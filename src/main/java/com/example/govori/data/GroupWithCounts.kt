/*
 * Flat value joining a group's own fields with its card, category and set counts.
 */
package com.example.govori.data

/**
 * Группа + агрегированные счётчики.
 */
data class GroupWithCounts(
    val id: Int,
    val name: String,
    val createdAt: Long,
    val lastOpenedAt: Long?,
    val cardsCount: Int,
    val categoriesCount: Int,
    val setsCount: Int,
    val serverGroupId: Int? = null,
) {
    /**
     * Computed on each access: true only for negative ids.
     */
    val isLocal: Boolean get() = GroupIds.isLocal(id)
}
