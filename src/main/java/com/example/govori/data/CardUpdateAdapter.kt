/*
 * Writes changed CardEntity objects back over existing rows of the cards table through Room's
 * update adapter base. createQuery supplies one UPDATE statement, and bind fills its 24
 * placeholders for each entity. The first 23 follow the same column order as the insert adapter in
 * this package, and the 24th is the id that selects the row. Both bind sequences therefore have to
 * change together when a column is added.
 */
package com.example.govori.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class CardUpdateAdapter : EntityDeleteOrUpdateAdapter<CardEntity>() {
    /**
     * Every column, id included, is overwritten from the entity, and the row is chosen by WHERE
     * id. UPDATE OR ABORT stops the statement and undoes its changes on a constraint violation. No
     * nullif is used here, so id 0 is matched literally. Because the insert adapter turns 0 into a
     * generated key, an entity still holding id 0 matches no row stored through it.
     */
    protected override fun createQuery(): String = "UPDATE OR ABORT `cards` SET `id` = ?,`groupId` = ?,`name` = ?,`eventLink` = ?,`bgColor` = ?,`bgClass` = ?,`textColor` = ?,`textClass` = ?,`borderWidth` = ?,`imagePath` = ?,`thumbPath` = ?,`audioPath` = ?,`categoryId` = ?,`usageCount` = ?,`lastUsedAt` = ?,`sortOrder` = ?,`boost` = ?,`backendId` = ?,`unavailableNow` = ?,`createdAt` = ?,`updatedAt` = ?,`deletedAt` = ?,`syncVersion` = ? WHERE `id` = ?"

    /**
     * Binding mirrors the insert adapter: nullable properties become SQL NULL, and Int values are
     * widened to Long.
     */
    protected override fun bind(
        statement: SQLiteStatement,
        entity: CardEntity,
    ) {
        // SET id receives the same value as the WHERE placeholder, so the key never moves. For
        // example, id 7 gives SET id = 7 … WHERE id = 7.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.groupId.toLong())
        statement.bindText(3, entity.name)
        val _tmpEventLink: String? = entity.eventLink
        if (_tmpEventLink == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpEventLink)
        }
        val _tmpBgColor: String? = entity.bgColor
        if (_tmpBgColor == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmpBgColor)
        }
        val _tmpBgClass: String? = entity.bgClass
        if (_tmpBgClass == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpBgClass)
        }
        val _tmpTextColor: String? = entity.textColor
        if (_tmpTextColor == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tmpTextColor)
        }
        val _tmpTextClass: String? = entity.textClass
        if (_tmpTextClass == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _tmpTextClass)
        }
        statement.bindLong(9, entity.borderWidth.toLong())
        val _tmpImagePath: String? = entity.imagePath
        if (_tmpImagePath == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpImagePath)
        }
        val _tmpThumbPath: String? = entity.thumbPath
        if (_tmpThumbPath == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _tmpThumbPath)
        }
        val _tmpAudioPath: String? = entity.audioPath
        if (_tmpAudioPath == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, _tmpAudioPath)
        }
        val _tmpCategoryId: Int? = entity.categoryId
        if (_tmpCategoryId == null) {
            statement.bindNull(13)
        } else {
            statement.bindLong(13, _tmpCategoryId.toLong())
        }
        statement.bindLong(14, entity.usageCount.toLong())
        val _tmpLastUsedAt: Long? = entity.lastUsedAt
        if (_tmpLastUsedAt == null) {
            statement.bindNull(15)
        } else {
            statement.bindLong(15, _tmpLastUsedAt)
        }
        statement.bindLong(16, entity.sortOrder.toLong())
        statement.bindLong(17, entity.boost.toLong())
        val _tmpBackendId: Int? = entity.backendId
        if (_tmpBackendId == null) {
            statement.bindNull(18)
        } else {
            statement.bindLong(18, _tmpBackendId.toLong())
        }
        // unavailableNow is stored as 1 for true and 0 for false, the same as on insert.
        val _tmp: Int = if (entity.unavailableNow) 1 else 0
        statement.bindLong(19, _tmp.toLong())
        val _tmpCreatedAt: String? = entity.createdAt
        if (_tmpCreatedAt == null) {
            statement.bindNull(20)
        } else {
            statement.bindText(20, _tmpCreatedAt)
        }
        val _tmpUpdatedAt: String? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
            statement.bindNull(21)
        } else {
            statement.bindText(21, _tmpUpdatedAt)
        }
        val _tmpDeletedAt: String? = entity.deletedAt
        if (_tmpDeletedAt == null) {
            statement.bindNull(22)
        } else {
            statement.bindText(22, _tmpDeletedAt)
        }
        // syncVersion is written exactly as the entity holds it, and nothing here increments it.
        statement.bindLong(23, entity.syncVersion.toLong())
        // Index 24 is the WHERE id placeholder. It comes after all 23 SET placeholders because it
        // is the last "?" in the query text.
        statement.bindLong(24, entity.id.toLong())
    }
}
