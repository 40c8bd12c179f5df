/*
 * Describes one category row in the categories table, belonging to a group through groupId and
 * optionally nested under another category through parentId.
 */
package com.example.govori.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index allows one backendId per group; unsynced rows with null backendId don't
 * collide, because SQLite treats nulls as distinct in unique indexes.
 */
@Entity(
    tableName = "categories",
    indices = [
        Index(value = ["groupId", "backendId"], unique = true),
        Index(value = ["groupId"])
    ]
)
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val groupId: Int = -1,
    val name: String,
    val bgColor: String? = null,
    val bgClass: String? = null,
    val textColor: String? = null,
    val textClass: String? = null,
    val borderWidth: Int = 0,
    val sortOrder: Int,
    val boost: Int = 0,
    val parentId: Int? = null,
    // null means not yet synced to backend.
    val backendId: Int? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val syncVersion: Int = 1
)
