/*
 * Binds a ConversationEntity to a positional INSERT OR REPLACE on the conversations table, so a
 * row that conflicts on a unique or primary key is deleted and the new one inserted in its place.
 * The EntityInsertAdapter base class takes the SQL from createQuery and calls bind once per
 * entity. Placeholder indices one to seventeen in bind must follow the column order in that SQL.
 * Nullable fields are written as SQL NULL, and booleans are stored as the integers 1 or 0.
 */
package com.example.govori.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ConversationInsertAdapter() : EntityInsertAdapter<ConversationEntity>() {
  /**
   * The query has seventeen columns and seventeen placeholders. A new field needs both a column
   * here and a matching bind index below, because a mismatch shifts every later value into the
   * wrong column.
   */
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `conversations` (`id`,`groupId`,`kind`,`identityKey`,`createdById`,`lastMessageAt`,`createdAt`,`updatedAt`,`deletedAt`,`title`,`avatarUrl`,`canPost`,`unreadCount`,`lastMessageText`,`participantsJson`,`inList`,`virtualInterlocutor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
    // Int ids are widened to Long because SQLiteStatement binds integers only as Long.
    statement.bindLong(1, entity.id.toLong())
    statement.bindLong(2, entity.groupId.toLong())
    statement.bindText(3, entity.kind)
    statement.bindText(4, entity.identityKey)
    // Each nullable column branches on null, so a missing value is stored as NULL rather than a
    // default such as 0. The same pattern repeats for every optional timestamp below.
    val _tmpCreatedById: Int? = entity.createdById
    if (_tmpCreatedById == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmpCreatedById.toLong())
    }
    val _tmpLastMessageAt: Long? = entity.lastMessageAt
    if (_tmpLastMessageAt == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpLastMessageAt)
    }
    val _tmpCreatedAt: Long? = entity.createdAt
    if (_tmpCreatedAt == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpCreatedAt)
    }
    val _tmpUpdatedAt: Long? = entity.updatedAt
    if (_tmpUpdatedAt == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpUpdatedAt)
    }
    val _tmpDeletedAt: Long? = entity.deletedAt
    if (_tmpDeletedAt == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpDeletedAt)
    }
    statement.bindText(10, entity.title)
    val _tmpAvatarUrl: String? = entity.avatarUrl
    if (_tmpAvatarUrl == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpAvatarUrl)
    }
    // True is stored as 1 and false as 0. Queries in MessengerDao such as inList = 1 depend on
    // this encoding.
    val _tmp: Int = if (entity.canPost) 1 else 0
    statement.bindLong(12, _tmp.toLong())
    statement.bindLong(13, entity.unreadCount.toLong())
    statement.bindText(14, entity.lastMessageText)
    val _tmpParticipantsJson: String? = entity.participantsJson
    if (_tmpParticipantsJson == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpParticipantsJson)
    }
    val _tmp_1: Int = if (entity.inList) 1 else 0
    statement.bindLong(16, _tmp_1.toLong())
    val _tmp_2: Int = if (entity.virtualInterlocutor) 1 else 0
    statement.bindLong(17, _tmp_2.toLong())
  }
}
