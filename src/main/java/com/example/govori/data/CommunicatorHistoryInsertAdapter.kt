/*
 * Turns one CommunicatorHistoryEntity into an INSERT OR REPLACE statement with 27 placeholders for
 * the communicator_history table. createQuery supplies the SQL text, and bind fills every
 * placeholder from the entity's properties in the same order as the column list. Nullable
 * properties bind SQL NULL when absent, Booleans are stored as the integers 1 or 0, and Int values
 * are widened to Long before binding. Room's EntityInsertAdapter prepares the query from
 * createQuery and calls bind once per entity it inserts.
 */
package com.example.govori.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("unused")
class CommunicatorHistoryInsertAdapter : EntityInsertAdapter<CommunicatorHistoryEntity>() {
    /**
     * nullif(?, 0) turns an id of 0 into NULL, so an entity whose id is 0 inserts NULL into the id
     * column, while an id of 42 is written as 42. OR REPLACE deletes any existing row that would
     * break a primary-key or unique constraint, then inserts the new row in its place.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `communicator_history` (`id`,`groupId`,`backendId`,`setId`,`type`,`isPhrase`,`isLlmGenerated`,`isManuallyEdited`,`text`,`cardIdsCsv`,`createdAt`,`updatedAt`,`localPending`,`historySource`,`channel`,`sender`,`comboKey`,`cardsSnapshot`,`quickReplies`,`deliveredAt`,`conversationId`,`senderProfileId`,`createdByAccountId`,`clientMessageId`,`inReplyToId`,`inReplyToLocalId`,`inputMode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Placeholder indices 1 to 27 must follow the column order in createQuery. If two columns of
     * the same type were swapped in only one of the two places, values would land in the wrong
     * columns with no error.
     */
    protected override fun bind(statement: SQLiteStatement, entity: CommunicatorHistoryEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.groupId.toLong())
        // A null backendId binds SQL NULL, and any other value is widened to Long. The same null
        // check guards each nullable Int below: setId, conversationId, senderProfileId,
        // createdByAccountId, inReplyToId and inReplyToLocalId.
        val _tmpBackendId: Int? = entity.backendId
        if (_tmpBackendId == null) {
            statement.bindNull(3)
        } else {
            statement.bindLong(3, _tmpBackendId.toLong())
        }
        val _tmpSetId: Int? = entity.setId
        if (_tmpSetId == null) {
            statement.bindNull(4)
        } else {
            statement.bindLong(4, _tmpSetId.toLong())
        }
        statement.bindText(5, entity.type)
        // Booleans are stored as integers, so isPhrase = true binds 1 and false binds 0.
        // isLlmGenerated, isManuallyEdited and localPending use the same mapping.
        val _tmp: Int = if (entity.isPhrase) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isLlmGenerated) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isManuallyEdited) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
        statement.bindText(9, entity.text)
        statement.bindText(10, entity.cardIdsCsv)
        // createdAt and updatedAt are already Long, so they bind without conversion.
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
        val _tmp_3: Int = if (entity.localPending) 1 else 0
        statement.bindLong(13, _tmp_3.toLong())
        statement.bindText(14, entity.historySource)
        statement.bindText(15, entity.channel)
        statement.bindText(16, entity.sender)
        statement.bindText(17, entity.comboKey)
        // cardsSnapshot and quickReplies are optional text, so NULL is stored when they are
        // absent.
        val _tmpCardsSnapshot: String? = entity.cardsSnapshot
        if (_tmpCardsSnapshot == null) {
            statement.bindNull(18)
        } else {
            statement.bindText(18, _tmpCardsSnapshot)
        }
        val _tmpQuickReplies: String? = entity.quickReplies
        if (_tmpQuickReplies == null) {
            statement.bindNull(19)
        } else {
            statement.bindText(19, _tmpQuickReplies)
        }
        // deliveredAt is a nullable Long, so a present value needs no widening.
        val _tmpDeliveredAt: Long? = entity.deliveredAt
        if (_tmpDeliveredAt == null) {
            statement.bindNull(20)
        } else {
            statement.bindLong(20, _tmpDeliveredAt)
        }
        val _tmpConversationId: Int? = entity.conversationId
        if (_tmpConversationId == null) {
            statement.bindNull(21)
        } else {
            statement.bindLong(21, _tmpConversationId.toLong())
        }
        val _tmpSenderProfileId: Int? = entity.senderProfileId
        if (_tmpSenderProfileId == null) {
            statement.bindNull(22)
        } else {
            statement.bindLong(22, _tmpSenderProfileId.toLong())
        }
        val _tmpCreatedByAccountId: Int? = entity.createdByAccountId
        if (_tmpCreatedByAccountId == null) {
            statement.bindNull(23)
        } else {
            statement.bindLong(23, _tmpCreatedByAccountId.toLong())
        }
        val _tmpClientMessageId: String? = entity.clientMessageId
        if (_tmpClientMessageId == null) {
            statement.bindNull(24)
        } else {
            statement.bindText(24, _tmpClientMessageId)
        }
        val _tmpInReplyToId: Int? = entity.inReplyToId
        if (_tmpInReplyToId == null) {
            statement.bindNull(25)
        } else {
            statement.bindLong(25, _tmpInReplyToId.toLong())
        }
        val _tmpInReplyToLocalId: Int? = entity.inReplyToLocalId
        if (_tmpInReplyToLocalId == null) {
            statement.bindNull(26)
        } else {
            statement.bindLong(26, _tmpInReplyToLocalId.toLong())
        }
        // inputMode is non-null and fills the 27th and final placeholder.
        statement.bindText(27, entity.inputMode)
    }
}
