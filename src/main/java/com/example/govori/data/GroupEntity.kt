package com.example.govori.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Группа — контейнер для разговоров.
 *
 * id ≥  1: серверная группа.
 * id ≤ -1: локальная группа. Отрицательные id не пересекаются с серверными.
 */
@Entity(
    tableName = "groups",
    indices = [Index(value = ["deletedAt"])],
)
/**
 * Local groups use ids ≤ -1 and server groups ids ≥ 1, so both share one primary key space. An id
 * of 0 is neither local nor server-backed.
 */
data class GroupEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val createdAt: Long = System.currentTimeMillis(),
    val lastOpenedAt: Long? = null,
    /** Soft-delete: время удаления или null. */
    val deletedAt: Long? = null,
    /** Id связанной серверной группы, если она есть. */
    val serverGroupId: Int? = null,
    val autoCreated: Boolean = false,
) {
    /**
     * True only for negative ids. A local group can still point to a server group through
     * serverGroupId.
     */
    val isLocal: Boolean get() = GroupIds.isLocal(id)
}
