/*
 * Writes ConversationParticipantEntity rows into conversation_participants with INSERT OR REPLACE,
 * binding thirteen positional parameters in the same order as the column list in createQuery. Int
 * ids are converted to Long, notificationsEnabled is stored as 1 or 0, and the optional photo URL,
 * last-read history id and timestamps are written as NULL when absent.
 */
package com.example.govori.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ConversationParticipantInsertAdapter() :
    EntityInsertAdapter<ConversationParticipantEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `conversation_participants` (`id`,`conversationId`,`groupId`,`profileId`,`profileName`,`profilePhotoUrl`,`participantKind`,`notificationsEnabled`,`lastReadHistoryId`,`joinedAt`,`leftAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ConversationParticipantEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindLong(2, entity.conversationId.toLong())
    statement.bindLong(3, entity.groupId.toLong())
    statement.bindLong(4, entity.profileId.toLong())
    statement.bindText(5, entity.profileName)
    val _tmpProfilePhotoUrl: String? = entity.profilePhotoUrl
    if (_tmpProfilePhotoUrl == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpProfilePhotoUrl)
    }
    // This text is stored exactly as given. MessengerDao puts 'self' first and selects 'primary'
    // or 'secondary' for device-local conversations, so the spelling and case of these values
    // matter.
    statement.bindText(7, entity.participantKind)
    val _tmp: Int = if (entity.notificationsEnabled) 1 else 0
    statement.bindLong(8, _tmp.toLong())
    // A null lastReadHistoryId becomes NULL in column 9, not zero. A present value is widened to
    // Long.
    val _tmpLastReadHistoryId: Int? = entity.lastReadHistoryId
    if (_tmpLastReadHistoryId == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpLastReadHistoryId.toLong())
    }
    val _tmpJoinedAt: Long? = entity.joinedAt
    if (_tmpJoinedAt == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpJoinedAt)
    }
    val _tmpLeftAt: Long? = entity.leftAt
    if (_tmpLeftAt == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpLeftAt)
    }
    val _tmpCreatedAt: Long? = entity.createdAt
    if (_tmpCreatedAt == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmpCreatedAt)
    }
    val _tmpUpdatedAt: Long? = entity.updatedAt
    if (_tmpUpdatedAt == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpUpdatedAt)
    }
  }
}
