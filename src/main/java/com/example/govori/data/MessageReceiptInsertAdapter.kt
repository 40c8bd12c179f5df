/*
 * Persists MessageReceiptEntity rows into message_receipts through INSERT OR REPLACE with nine
 * positional parameters. When conversationId or participantProfileId is null it is bound as NULL,
 * and such receipts then fail the equality filters on those columns in MessengerDao.
 */
package com.example.govori.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class MessageReceiptInsertAdapter() : EntityInsertAdapter<MessageReceiptEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `message_receipts` (`id`,`groupId`,`conversationId`,`historyId`,`participantId`,`participantProfileId`,`deliveredAt`,`readAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MessageReceiptEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindLong(2, entity.groupId.toLong())
    val _tmpConversationId: Int? = entity.conversationId
    if (_tmpConversationId == null) {
      statement.bindNull(3)
    } else {
      statement.bindLong(3, _tmpConversationId.toLong())
    }
    // historyId is bound as given. The summary and read-id queries in MessengerDao skip rows whose
    // historyId is not above zero.
    statement.bindLong(4, entity.historyId.toLong())
    statement.bindLong(5, entity.participantId.toLong())
    val _tmpParticipantProfileId: Int? = entity.participantProfileId
    if (_tmpParticipantProfileId == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpParticipantProfileId.toLong())
    }
    val _tmpDeliveredAt: Long? = entity.deliveredAt
    if (_tmpDeliveredAt == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpDeliveredAt)
    }
    // A null readAt becomes NULL. The DAO counts a receipt as read only when readAt > 0, so both
    // NULL and 0 mean unread.
    val _tmpReadAt: Long? = entity.readAt
    if (_tmpReadAt == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpReadAt)
    }
    val _tmpUpdatedAt: Long? = entity.updatedAt
    if (_tmpUpdatedAt == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpUpdatedAt)
    }
  }
}
