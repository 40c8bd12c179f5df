/*
 * Binds a CommunicatorHistoryEntity onto an UPDATE that rewrites all 27 columns of the
 * communicator_history row whose id matches the entity's id. bind fills placeholders 1 to 27 in
 * the same order and with the same null, Boolean and widening rules as the insert adapter. It then
 * adds a 28th placeholder for the WHERE clause. Room's EntityDeleteOrUpdateAdapter prepares
 * createQuery and calls bind for each entity it updates.
 */
package com.example.govori.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("unused")
class CommunicatorHistoryUpdateAdapter : EntityDeleteOrUpdateAdapter<CommunicatorHistoryEntity>() {
    /**
     * OR ABORT makes a constraint violation stop this statement with an error and undo its
     * changes. Unlike the insert query there is no nullif, so an id of 0 matches only a row stored
     * with id 0. If no row has the id, nothing changes.
     */
    protected override fun createQuery(): String = "UPDATE OR ABORT `communicator_history` SET `id` = ?,`groupId` = ?,`backendId` = ?,`setId` = ?,`type` = ?,`isPhrase` = ?,`isLlmGenerated` = ?,`isManuallyEdited` = ?,`text` = ?,`cardIdsCsv` = ?,`createdAt` = ?,`updatedAt` = ?,`localPending` = ?,`historySource` = ?,`channel` = ?,`sender` = ?,`comboKey` = ?,`cardsSnapshot` = ?,`quickReplies` = ?,`deliveredAt` = ?,`conversationId` = ?,`senderProfileId` = ?,`createdByAccountId` = ?,`clientMessageId` = ?,`inReplyToId` = ?,`inReplyToLocalId` = ?,`inputMode` = ? WHERE `id` = ?"

    /**
     * Positions 1 to 27 match the SET list, and position 28 is the WHERE id.
     */
    protected override fun bind(statement: SQLiteStatement, entity: CommunicatorHistoryEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.groupId.toLong())
        // A null backendId becomes NULL, and any other value is widened to Long. Every nullable
        // Int column that follows uses the same check.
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
        // isPhrase, isLlmGenerated, isManuallyEdited and localPending are written as 1 for true
        // and 0 for false.
        val _tmp: Int = if (entity.isPhrase) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isLlmGenerated) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isManuallyEdited) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
        statement.bindText(9, entity.text)
        statement.bindText(10, entity.cardIdsCsv)
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
        val _tmp_3: Int = if (entity.localPending) 1 else 0
        statement.bindLong(13, _tmp_3.toLong())
        statement.bindText(14, entity.historySource)
        statement.bindText(15, entity.channel)
        statement.bindText(16, entity.sender)
        statement.bindText(17, entity.comboKey)
        // cardsSnapshot, quickReplies and clientMessageId store NULL when absent, and their text
        // otherwise.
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
        // deliveredAt binds NULL when unset, and otherwise its Long value directly.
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
        // inputMode is non-null and fills the last SET placeholder, position 27.
        statement.bindText(27, entity.inputMode)
        // The id is bound a second time to select the row. Because SET id uses the same value, the
        // row keeps its id: an entity with id 42 runs SET id = 42 … WHERE id = 42.
        statement.bindLong(28, entity.id.toLong())
    }
}
