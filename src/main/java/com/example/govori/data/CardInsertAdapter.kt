/*
 * Writes CardEntity objects into the cards table for Room's insert path. The base adapter prepares
 * the SQL from createQuery, then calls bind once per entity to fill its placeholders before the
 * statement runs. The column list in the query and the 1-based indices used in bind must stay in
 * the same order, with 23 positions in all, one per CardEntity property.
 */
package com.example.govori.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CardInsertAdapter : EntityInsertAdapter<CardEntity>() {
    /**
     * INSERT OR REPLACE makes a card whose id already exists replace that row instead of failing.
     * The first placeholder is wrapped in nullif(?, 0), so an id of 0 (the CardEntity default)
     * reaches SQLite as NULL and a new key is assigned. For example, CardEntity(name = "Hi") gets
     * a fresh id, while CardEntity(id = 7, name = "Hi") overwrites row 7.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cards` (`id`,`groupId`,`name`,`eventLink`,`bgColor`,`bgClass`,`textColor`,`textClass`,`borderWidth`,`imagePath`,`thumbPath`,`audioPath`,`categoryId`,`usageCount`,`lastUsedAt`,`sortOrder`,`boost`,`backendId`,`unavailableNow`,`createdAt`,`updatedAt`,`deletedAt`,`syncVersion`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Nullable properties are bound as SQL NULL when absent, and Int properties are widened to
     * Long for bindLong.
     */
    protected override fun bind(
        statement: SQLiteStatement,
        entity: CardEntity,
    ) {
        // The raw id is bound here, and the nullif in the query turns 0 into NULL.
        statement.bindLong(1, entity.id.toLong())
        // groupId is never null, so its default of -1 is stored as -1 rather than as NULL.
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
        // categoryId is a nullable Int, so it becomes NULL or a widened Long.
        val _tmpCategoryId: Int? = entity.categoryId
        if (_tmpCategoryId == null) {
            statement.bindNull(13)
        } else {
            statement.bindLong(13, _tmpCategoryId.toLong())
        }
        statement.bindLong(14, entity.usageCount.toLong())
        // lastUsedAt is already a Long timestamp and is bound without conversion.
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
        // SQLite has no boolean type, so unavailableNow is stored as 1 for true and 0 for false.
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
        // syncVersion fills the last placeholder, index 23. A new column has to appear both in the
        // query and here at the matching index.
        statement.bindLong(23, entity.syncVersion.toLong())
    }
}
