/*
 * Stores and queries rows of the communicator_history table through Room for
 * CommunicatorHistoryDao. Two statement adapters, built once in init, map a
 * CommunicatorHistoryEntity onto numbered SQL parameters for insert and whole-row update. Every
 * entity read runs SELECT * and rebuilds entities by looking up each column by name. Writes go
 * through performSuspending as writable transactions and one-shot reads as read-only calls, while
 * the two Flow methods use createFlow on the table so collectors get a new list after it changes.
 * Each statement prepared here is closed in a finally block, and the database and the two adapters
 * are the only shared state.
 */
package com.example.govori.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements CommunicatorHistoryDao over the RoomDatabase handed to the constructor. The fields
 * are set once in init and never reassigned, and all per-call data lives in locals of each method.
 * Room's performSuspending and createFlow pick the connection and transaction that each call runs
 * on.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class CommunicatorHistoryDao_Impl(
  __db: RoomDatabase,
) : CommunicatorHistoryDao {
  /**
   * Database that every method runs against. performSuspending borrows a connection from it for
   * the suspend calls, and createFlow uses it to watch communicator_history for invalidation so
   * the Flow methods re-query after writes to that table.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT statement text and the parameter binding for one entity. insertHistory is its
   * only user here, and it returns the new row id through insertAndReturnId.
   */
  private val __insertAdapterOfCommunicatorHistoryEntity:
      EntityInsertAdapter<CommunicatorHistoryEntity>

  /**
   * Holds the UPDATE statement keyed on id and its binding. updateHistory hands it an entity whose
   * id selects the row to overwrite.
   */
  private val __updateAdapterOfCommunicatorHistoryEntity:
      EntityDeleteOrUpdateAdapter<CommunicatorHistoryEntity>
  /**
   * The constructor parameter shadows the property of the same name, so this. is needed to assign
   * the field. Both adapters are anonymous objects created here once and kept for the life of the
   * instance.
   */
  init {
    this.__db = __db
    // Insert adapter: createQuery supplies the SQL and bind fills its 27 placeholders from one
    // entity, in the exact order of the column list.
    this.__insertAdapterOfCommunicatorHistoryEntity = object :
        EntityInsertAdapter<CommunicatorHistoryEntity>() {
      // OR ABORT makes a constraint conflict fail this statement with an exception and undo only
      // the changes of this statement, leaving any existing row as it was. nullif(?, 0) sends NULL
      // when the bound id is 0, which lets SQLite choose the row id when id is the integer primary
      // key. Any other id is stored as given.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `communicator_history` (`id`,`groupId`,`backendId`,`setId`,`type`,`isPhrase`,`isLlmGenerated`,`isManuallyEdited`,`text`,`cardIdsCsv`,`createdAt`,`updatedAt`,`localPending`,`historySource`,`channel`,`sender`,`comboKey`,`cardsSnapshot`,`quickReplies`,`deliveredAt`,`conversationId`,`senderProfileId`,`createdByAccountId`,`clientMessageId`,`inReplyToId`,`inReplyToLocalId`,`inputMode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binding positions are 1-based and follow the column list: id is 1, groupId is 2, and so on
      // up to inputMode at 27. Adding or reordering a column means changing the SQL text and every
      // bind index together, or values land in the wrong columns.
      public override fun bind(statement: SQLiteStatement, entity: CommunicatorHistoryEntity) {
        // Example: a new entity with id 0 binds 0 here, nullif turns it into NULL, and the row
        // gets a fresh id that insertHistory returns. An entity with id 15 tries to insert exactly
        // row 15.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.groupId.toLong())
        // Nullable columns follow one pattern: copy the property to a local, then call bindNull
        // when it is null and bind the value otherwise. The local lets the null check and the bind
        // use the same value, so Kotlin can smart-cast it to Int.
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
        // type and the other non-null String columns are bound directly with bindText. No null
        // branch is needed because the property types rule null out.
        statement.bindText(5, entity.type)
        // SQLite has no boolean type, so each Boolean is stored as 1 for true and 0 for false. The
        // readers below turn any nonzero value back into true.
        val _tmp: Int = if (entity.isPhrase) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isLlmGenerated) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isManuallyEdited) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
        // text and cardIdsCsv are non-null Strings, so these columns always receive TEXT, never
        // NULL, from this adapter.
        statement.bindText(9, entity.text)
        statement.bindText(10, entity.cardIdsCsv)
        // createdAt and updatedAt are already Long and go in without conversion. The read queries
        // order rows by these values, so callers need to use one consistent unit across rows for
        // that ordering to mean anything.
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
        // Storing localPending as 1 is what makes a row match the localPending = 1 filter of
        // getPendingHistory until markHistorySynced sets it to 0.
        val _tmp_3: Int = if (entity.localPending) 1 else 0
        statement.bindLong(13, _tmp_3.toLong())
        statement.bindText(14, entity.historySource)
        statement.bindText(15, entity.channel)
        statement.bindText(16, entity.sender)
        statement.bindText(17, entity.comboKey)
        // A null cardsSnapshot is stored as SQL NULL rather than as text, and the readers map NULL
        // back to a null String, so a null property comes back null after a round trip.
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
        // deliveredAt is a nullable Long, so the non-null branch binds it without toLong. A null
        // leaves the column NULL.
        val _tmpDeliveredAt: Long? = entity.deliveredAt
        if (_tmpDeliveredAt == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpDeliveredAt)
        }
        // conversationId is bound as NULL when absent. Such rows can never match the
        // conversationId = ? filters in observeConversationHistory and getConversationHistory,
        // because SQL equality with NULL is never true.
        val _tmpConversationId: Int? = entity.conversationId
        if (_tmpConversationId == null) {
          statement.bindNull(21)
        } else {
          statement.bindLong(21, _tmpConversationId.toLong())
        }
        // senderProfileId and the fields after it that are Int? use the same nullable pattern.
        // When present, the value is widened with toLong because bindLong takes a 64-bit integer.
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
        // A row inserted with a null clientMessageId is stored as NULL and is therefore never
        // returned by getHistoryByClientMessageId, whatever string is passed.
        val _tmpClientMessageId: String? = entity.clientMessageId
        if (_tmpClientMessageId == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpClientMessageId)
        }
        // inReplyToId and inReplyToLocalId are separate nullable columns bound at 25 and 26. Each
        // is bound on its own, so either, both or neither may be NULL.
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
        // inputMode is the last column and fills placeholder 27. The number of ? marks, counting
        // the one inside nullif, must stay equal to the number of bind positions used.
        statement.bindText(27, entity.inputMode)
      }
    }
    // Update adapter: its bind writes all 27 columns from the entity and then the id again for the
    // WHERE clause, 28 parameters in all.
    this.__updateAdapterOfCommunicatorHistoryEntity = object :
        EntityDeleteOrUpdateAdapter<CommunicatorHistoryEntity>() {
      // Every column is overwritten, not only the changed ones. Updating with an entity that was
      // read earlier therefore replaces values written in between, such as a backendId set by
      // markHistorySynced. OR ABORT turns a constraint conflict into an exception that undoes this
      // statement.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `communicator_history` SET `id` = ?,`groupId` = ?,`backendId` = ?,`setId` = ?,`type` = ?,`isPhrase` = ?,`isLlmGenerated` = ?,`isManuallyEdited` = ?,`text` = ?,`cardIdsCsv` = ?,`createdAt` = ?,`updatedAt` = ?,`localPending` = ?,`historySource` = ?,`channel` = ?,`sender` = ?,`comboKey` = ?,`cardsSnapshot` = ?,`quickReplies` = ?,`deliveredAt` = ?,`conversationId` = ?,`senderProfileId` = ?,`createdByAccountId` = ?,`clientMessageId` = ?,`inReplyToId` = ?,`inReplyToLocalId` = ?,`inputMode` = ? WHERE `id` = ?"

      // Positions 1 to 27 match the SET list in the same order as the insert adapter, so the two
      // bind bodies must be kept in step when a column changes.
      public override fun bind(statement: SQLiteStatement, entity: CommunicatorHistoryEntity) {
        // id is bound plainly here, without nullif. Because position 28 carries the same id, SET
        // id = ? writes back the value the row already has, and the key never changes. Example: an
        // entity with id 7 updates row 7, and an entity whose id is not in the table changes
        // nothing.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.groupId.toLong())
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
        // localPending is also rewritten from the entity, so passing an entity with localPending
        // true puts the row back into the set that getPendingHistory returns.
        val _tmp_3: Int = if (entity.localPending) 1 else 0
        statement.bindLong(13, _tmp_3.toLong())
        statement.bindText(14, entity.historySource)
        statement.bindText(15, entity.channel)
        statement.bindText(16, entity.sender)
        statement.bindText(17, entity.comboKey)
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
        statement.bindText(27, entity.inputMode)
        // Position 28 is the value for WHERE id = ?. It selects the row, and because it equals
        // position 1 the primary key stays the same.
        statement.bindLong(28, entity.id.toLong())
      }
    }
  }

  /**
   * Runs the insert in a writable transaction and returns the row id that SQLite assigned or
   * accepted. For example, with id 0 and a table whose next free id is 42, the result is 42. A
   * constraint conflict throws out of this call instead of returning a value.
   */
  public override suspend fun insertHistory(history: CommunicatorHistoryEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCommunicatorHistoryEntity.insertAndReturnId(_connection,
        history)
    _result
  }

  /**
   * Writes the entity over the row with the same id inside a writable transaction. handle reports
   * the number of rows changed, but the method returns Unit, so an id with no row finishes
   * silently and changes nothing.
   */
  public override suspend fun updateHistory(history: CommunicatorHistoryEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCommunicatorHistoryEntity.handle(_connection, history)
  }

  /**
   * Returns one GroupHistoryCount for each groupId present in the table, counted in a read-only
   * call. Groups with no rows do not appear at all, so a missing groupId stands for zero rows.
   * Example: rows with groupIds 3, 3 and 5 give (3, 2) and (5, 1).
   */
  public override suspend fun countHistoryByGroup(): List<GroupHistoryCount> =
      performSuspending(__db, true, false) { _connection ->
    val _sql: String =
        "\n        SELECT groupId AS groupId, COUNT(*) AS eventsCount\n          FROM communicator_history\n         GROUP BY groupId\n        "
    // A new statement is prepared on every call and closed in finally, so an exception while
    // reading rows still releases it.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: MutableList<GroupHistoryCount> = mutableListOf()
      // step returns true while a row is available and false once the result is used up, so an
      // empty table yields an empty list.
      while (_stmt.step()) {
        val _item: GroupHistoryCount
        val _tmpGroupId: Int
        // Columns are read by index 0 and 1 because the select list is fixed as groupId then
        // eventsCount. Reordering the SELECT would swap the two values.
        _tmpGroupId = _stmt.getLong(0).toInt()
        val _tmpEventsCount: Int
        _tmpEventsCount = _stmt.getLong(1).toInt()
        // GroupHistoryCount takes groupId first and the count second, matching the order in which
        // they are read above.
        _item = GroupHistoryCount(_tmpGroupId,_tmpEventsCount)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns a Flow of the group's history, newest first. createFlow runs the query when the Flow
   * is collected and again whenever communicator_history is invalidated, for example by the write
   * methods below.
   */
  public override fun getAllHistory(groupId: Int): Flow<List<CommunicatorHistoryEntity>> {
    // createdAt DESC puts the newest rows first, and id DESC breaks ties. Example: rows (id 4,
    // createdAt 100), (id 9, createdAt 100) and (id 2, createdAt 200) come out as 2, 9, 4.
    val _sql: String =
        "SELECT * FROM communicator_history WHERE groupId = ? ORDER BY createdAt DESC, id DESC"
    // The table-name array ties re-queries to writes on communicator_history. A query that also
    // read another table would need that table listed here to refresh on its changes. The false
    // argument means the query is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("communicator_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single ? takes groupId at index 1, because SQLite parameters count from 1, not 0.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        // SELECT * leaves column order to the table definition, so each index is looked up by
        // name. getColumnIndexOrThrow throws if a name is absent, which surfaces a schema mismatch
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfBackendId: Int = getColumnIndexOrThrow(_stmt, "backendId")
        val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIsPhrase: Int = getColumnIndexOrThrow(_stmt, "isPhrase")
        val _columnIndexOfIsLlmGenerated: Int = getColumnIndexOrThrow(_stmt, "isLlmGenerated")
        val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCardIdsCsv: Int = getColumnIndexOrThrow(_stmt, "cardIdsCsv")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLocalPending: Int = getColumnIndexOrThrow(_stmt, "localPending")
        val _columnIndexOfHistorySource: Int = getColumnIndexOrThrow(_stmt, "historySource")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfComboKey: Int = getColumnIndexOrThrow(_stmt, "comboKey")
        val _columnIndexOfCardsSnapshot: Int = getColumnIndexOrThrow(_stmt, "cardsSnapshot")
        val _columnIndexOfQuickReplies: Int = getColumnIndexOrThrow(_stmt, "quickReplies")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderProfileId: Int = getColumnIndexOrThrow(_stmt, "senderProfileId")
        val _columnIndexOfCreatedByAccountId: Int = getColumnIndexOrThrow(_stmt, "createdByAccountId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfInReplyToId: Int = getColumnIndexOrThrow(_stmt, "inReplyToId")
        val _columnIndexOfInReplyToLocalId: Int = getColumnIndexOrThrow(_stmt, "inReplyToLocalId")
        val _columnIndexOfInputMode: Int = getColumnIndexOrThrow(_stmt, "inputMode")
        // The list is rebuilt from scratch on every run, so each emission holds all of the group's
        // rows at that time rather than a change set.
        val _result: MutableList<CommunicatorHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CommunicatorHistoryEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          // For nullable columns, isNull is checked first so that SQL NULL becomes Kotlin null.
          // Without that check, getLong would report NULL as 0, and the entity could not tell a
          // missing backendId from one equal to 0.
          val _tmpBackendId: Int?
          if (_stmt.isNull(_columnIndexOfBackendId)) {
            _tmpBackendId = null
          } else {
            _tmpBackendId = _stmt.getLong(_columnIndexOfBackendId).toInt()
          }
          val _tmpSetId: Int?
          if (_stmt.isNull(_columnIndexOfSetId)) {
            _tmpSetId = null
          } else {
            _tmpSetId = _stmt.getLong(_columnIndexOfSetId).toInt()
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpIsPhrase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPhrase).toInt()
          // Stored flags come back as 0 or 1. The != 0 test makes 1 true and 0 false, and it would
          // also read any other nonzero value as true.
          _tmpIsPhrase = _tmp != 0
          val _tmpIsLlmGenerated: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLlmGenerated).toInt()
          _tmpIsLlmGenerated = _tmp_1 != 0
          val _tmpIsManuallyEdited: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
          _tmpIsManuallyEdited = _tmp_2 != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCardIdsCsv: String
          _tmpCardIdsCsv = _stmt.getText(_columnIndexOfCardIdsCsv)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpLocalPending: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLocalPending).toInt()
          _tmpLocalPending = _tmp_3 != 0
          val _tmpHistorySource: String
          _tmpHistorySource = _stmt.getText(_columnIndexOfHistorySource)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpComboKey: String
          _tmpComboKey = _stmt.getText(_columnIndexOfComboKey)
          val _tmpCardsSnapshot: String?
          if (_stmt.isNull(_columnIndexOfCardsSnapshot)) {
            _tmpCardsSnapshot = null
          } else {
            _tmpCardsSnapshot = _stmt.getText(_columnIndexOfCardsSnapshot)
          }
          val _tmpQuickReplies: String?
          if (_stmt.isNull(_columnIndexOfQuickReplies)) {
            _tmpQuickReplies = null
          } else {
            _tmpQuickReplies = _stmt.getText(_columnIndexOfQuickReplies)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpConversationId: Int?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          }
          val _tmpSenderProfileId: Int?
          if (_stmt.isNull(_columnIndexOfSenderProfileId)) {
            _tmpSenderProfileId = null
          } else {
            _tmpSenderProfileId = _stmt.getLong(_columnIndexOfSenderProfileId).toInt()
          }
          val _tmpCreatedByAccountId: Int?
          if (_stmt.isNull(_columnIndexOfCreatedByAccountId)) {
            _tmpCreatedByAccountId = null
          } else {
            _tmpCreatedByAccountId = _stmt.getLong(_columnIndexOfCreatedByAccountId).toInt()
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpInReplyToId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToId)) {
            _tmpInReplyToId = null
          } else {
            _tmpInReplyToId = _stmt.getLong(_columnIndexOfInReplyToId).toInt()
          }
          val _tmpInReplyToLocalId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToLocalId)) {
            _tmpInReplyToLocalId = null
          } else {
            _tmpInReplyToLocalId = _stmt.getLong(_columnIndexOfInReplyToLocalId).toInt()
          }
          val _tmpInputMode: String
          _tmpInputMode = _stmt.getText(_columnIndexOfInputMode)
          // The constructor is called positionally, in the same order as the insert column list,
          // so changing the order of the entity's parameters requires changing every one of these
          // calls.
          _item =
              CommunicatorHistoryEntity(_tmpId,_tmpGroupId,_tmpBackendId,_tmpSetId,_tmpType,_tmpIsPhrase,_tmpIsLlmGenerated,_tmpIsManuallyEdited,_tmpText,_tmpCardIdsCsv,_tmpCreatedAt,_tmpUpdatedAt,_tmpLocalPending,_tmpHistorySource,_tmpChannel,_tmpSender,_tmpComboKey,_tmpCardsSnapshot,_tmpQuickReplies,_tmpDeliveredAt,_tmpConversationId,_tmpSenderProfileId,_tmpCreatedByAccountId,_tmpClientMessageId,_tmpInReplyToId,_tmpInReplyToLocalId,_tmpInputMode)
          _result.add(_item)
        }
        _result
      } finally {
        // The finally block also runs when a query inside the Flow throws, and each re-query
        // prepares a fresh statement.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of the group history in chronological order, oldest first, for callers that
   * need a list rather than a stream. The list does not update after later writes.
   */
  public override suspend fun getAllHistoryList(groupId: Int): List<CommunicatorHistoryEntity> {
    // Ascending order reverses getAllHistory: the example rows given there come out as 4, 9, 2,
    // with id ASC settling the tie at createdAt 100.
    val _sql: String =
        "SELECT * FROM communicator_history WHERE groupId = ? ORDER BY createdAt ASC, id ASC"
    // The arguments true and false make this a read-only call without a transaction of its own. A
    // single SELECT needs neither a write connection nor an enclosing transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfBackendId: Int = getColumnIndexOrThrow(_stmt, "backendId")
        val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIsPhrase: Int = getColumnIndexOrThrow(_stmt, "isPhrase")
        val _columnIndexOfIsLlmGenerated: Int = getColumnIndexOrThrow(_stmt, "isLlmGenerated")
        val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCardIdsCsv: Int = getColumnIndexOrThrow(_stmt, "cardIdsCsv")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLocalPending: Int = getColumnIndexOrThrow(_stmt, "localPending")
        val _columnIndexOfHistorySource: Int = getColumnIndexOrThrow(_stmt, "historySource")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfComboKey: Int = getColumnIndexOrThrow(_stmt, "comboKey")
        val _columnIndexOfCardsSnapshot: Int = getColumnIndexOrThrow(_stmt, "cardsSnapshot")
        val _columnIndexOfQuickReplies: Int = getColumnIndexOrThrow(_stmt, "quickReplies")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderProfileId: Int = getColumnIndexOrThrow(_stmt, "senderProfileId")
        val _columnIndexOfCreatedByAccountId: Int = getColumnIndexOrThrow(_stmt, "createdByAccountId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfInReplyToId: Int = getColumnIndexOrThrow(_stmt, "inReplyToId")
        val _columnIndexOfInReplyToLocalId: Int = getColumnIndexOrThrow(_stmt, "inReplyToLocalId")
        val _columnIndexOfInputMode: Int = getColumnIndexOrThrow(_stmt, "inputMode")
        // A group with no rows produces an empty list, never null.
        val _result: MutableList<CommunicatorHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CommunicatorHistoryEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpBackendId: Int?
          if (_stmt.isNull(_columnIndexOfBackendId)) {
            _tmpBackendId = null
          } else {
            _tmpBackendId = _stmt.getLong(_columnIndexOfBackendId).toInt()
          }
          val _tmpSetId: Int?
          if (_stmt.isNull(_columnIndexOfSetId)) {
            _tmpSetId = null
          } else {
            _tmpSetId = _stmt.getLong(_columnIndexOfSetId).toInt()
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpIsPhrase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPhrase).toInt()
          _tmpIsPhrase = _tmp != 0
          val _tmpIsLlmGenerated: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLlmGenerated).toInt()
          _tmpIsLlmGenerated = _tmp_1 != 0
          val _tmpIsManuallyEdited: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
          _tmpIsManuallyEdited = _tmp_2 != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCardIdsCsv: String
          _tmpCardIdsCsv = _stmt.getText(_columnIndexOfCardIdsCsv)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpLocalPending: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLocalPending).toInt()
          // The localPending value read back reflects the value written by insertHistory or
          // updateHistory, or a later reset to 0 by markHistorySynced.
          _tmpLocalPending = _tmp_3 != 0
          val _tmpHistorySource: String
          _tmpHistorySource = _stmt.getText(_columnIndexOfHistorySource)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpComboKey: String
          _tmpComboKey = _stmt.getText(_columnIndexOfComboKey)
          val _tmpCardsSnapshot: String?
          if (_stmt.isNull(_columnIndexOfCardsSnapshot)) {
            _tmpCardsSnapshot = null
          } else {
            _tmpCardsSnapshot = _stmt.getText(_columnIndexOfCardsSnapshot)
          }
          val _tmpQuickReplies: String?
          if (_stmt.isNull(_columnIndexOfQuickReplies)) {
            _tmpQuickReplies = null
          } else {
            _tmpQuickReplies = _stmt.getText(_columnIndexOfQuickReplies)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpConversationId: Int?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          }
          val _tmpSenderProfileId: Int?
          if (_stmt.isNull(_columnIndexOfSenderProfileId)) {
            _tmpSenderProfileId = null
          } else {
            _tmpSenderProfileId = _stmt.getLong(_columnIndexOfSenderProfileId).toInt()
          }
          val _tmpCreatedByAccountId: Int?
          if (_stmt.isNull(_columnIndexOfCreatedByAccountId)) {
            _tmpCreatedByAccountId = null
          } else {
            _tmpCreatedByAccountId = _stmt.getLong(_columnIndexOfCreatedByAccountId).toInt()
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpInReplyToId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToId)) {
            _tmpInReplyToId = null
          } else {
            _tmpInReplyToId = _stmt.getLong(_columnIndexOfInReplyToId).toInt()
          }
          val _tmpInReplyToLocalId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToLocalId)) {
            _tmpInReplyToLocalId = null
          } else {
            _tmpInReplyToLocalId = _stmt.getLong(_columnIndexOfInReplyToLocalId).toInt()
          }
          val _tmpInputMode: String
          _tmpInputMode = _stmt.getText(_columnIndexOfInputMode)
          _item =
              CommunicatorHistoryEntity(_tmpId,_tmpGroupId,_tmpBackendId,_tmpSetId,_tmpType,_tmpIsPhrase,_tmpIsLlmGenerated,_tmpIsManuallyEdited,_tmpText,_tmpCardIdsCsv,_tmpCreatedAt,_tmpUpdatedAt,_tmpLocalPending,_tmpHistorySource,_tmpChannel,_tmpSender,_tmpComboKey,_tmpCardsSnapshot,_tmpQuickReplies,_tmpDeliveredAt,_tmpConversationId,_tmpSenderProfileId,_tmpCreatedByAccountId,_tmpClientMessageId,_tmpInReplyToId,_tmpInReplyToLocalId,_tmpInputMode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the row a group holds for a given backendId, or returns null when there is none.
   * markHistorySynced is where this code sets backendId on an existing row, so after a sync this
   * lookup can match a row that was first inserted locally.
   */
  public override suspend fun getHistoryByBackendId(groupId: Int, backendId: Int):
      CommunicatorHistoryEntity? {
    // LIMIT 1 with no ORDER BY means that if several rows in the group share the backendId, which
    // one comes back is not fixed. Only the first row stepped is read.
    val _sql: String =
        "SELECT * FROM communicator_history WHERE groupId = ? AND backendId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        // backendId fills the second ? after groupId, matching their order in the WHERE clause.
        _argIndex = 2
        _stmt.bindLong(_argIndex, backendId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfBackendId: Int = getColumnIndexOrThrow(_stmt, "backendId")
        val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIsPhrase: Int = getColumnIndexOrThrow(_stmt, "isPhrase")
        val _columnIndexOfIsLlmGenerated: Int = getColumnIndexOrThrow(_stmt, "isLlmGenerated")
        val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCardIdsCsv: Int = getColumnIndexOrThrow(_stmt, "cardIdsCsv")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLocalPending: Int = getColumnIndexOrThrow(_stmt, "localPending")
        val _columnIndexOfHistorySource: Int = getColumnIndexOrThrow(_stmt, "historySource")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfComboKey: Int = getColumnIndexOrThrow(_stmt, "comboKey")
        val _columnIndexOfCardsSnapshot: Int = getColumnIndexOrThrow(_stmt, "cardsSnapshot")
        val _columnIndexOfQuickReplies: Int = getColumnIndexOrThrow(_stmt, "quickReplies")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderProfileId: Int = getColumnIndexOrThrow(_stmt, "senderProfileId")
        val _columnIndexOfCreatedByAccountId: Int = getColumnIndexOrThrow(_stmt, "createdByAccountId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfInReplyToId: Int = getColumnIndexOrThrow(_stmt, "inReplyToId")
        val _columnIndexOfInReplyToLocalId: Int = getColumnIndexOrThrow(_stmt, "inReplyToLocalId")
        val _columnIndexOfInputMode: Int = getColumnIndexOrThrow(_stmt, "inputMode")
        // _result is a val assigned on exactly one of the two branches below, which Kotlin's
        // definite-assignment rules enforce.
        val _result: CommunicatorHistoryEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpBackendId: Int?
          if (_stmt.isNull(_columnIndexOfBackendId)) {
            _tmpBackendId = null
          } else {
            _tmpBackendId = _stmt.getLong(_columnIndexOfBackendId).toInt()
          }
          val _tmpSetId: Int?
          if (_stmt.isNull(_columnIndexOfSetId)) {
            _tmpSetId = null
          } else {
            _tmpSetId = _stmt.getLong(_columnIndexOfSetId).toInt()
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpIsPhrase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPhrase).toInt()
          _tmpIsPhrase = _tmp != 0
          val _tmpIsLlmGenerated: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLlmGenerated).toInt()
          _tmpIsLlmGenerated = _tmp_1 != 0
          val _tmpIsManuallyEdited: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
          _tmpIsManuallyEdited = _tmp_2 != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCardIdsCsv: String
          _tmpCardIdsCsv = _stmt.getText(_columnIndexOfCardIdsCsv)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpLocalPending: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLocalPending).toInt()
          _tmpLocalPending = _tmp_3 != 0
          val _tmpHistorySource: String
          _tmpHistorySource = _stmt.getText(_columnIndexOfHistorySource)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpComboKey: String
          _tmpComboKey = _stmt.getText(_columnIndexOfComboKey)
          val _tmpCardsSnapshot: String?
          if (_stmt.isNull(_columnIndexOfCardsSnapshot)) {
            _tmpCardsSnapshot = null
          } else {
            _tmpCardsSnapshot = _stmt.getText(_columnIndexOfCardsSnapshot)
          }
          val _tmpQuickReplies: String?
          if (_stmt.isNull(_columnIndexOfQuickReplies)) {
            _tmpQuickReplies = null
          } else {
            _tmpQuickReplies = _stmt.getText(_columnIndexOfQuickReplies)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpConversationId: Int?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          }
          val _tmpSenderProfileId: Int?
          if (_stmt.isNull(_columnIndexOfSenderProfileId)) {
            _tmpSenderProfileId = null
          } else {
            _tmpSenderProfileId = _stmt.getLong(_columnIndexOfSenderProfileId).toInt()
          }
          val _tmpCreatedByAccountId: Int?
          if (_stmt.isNull(_columnIndexOfCreatedByAccountId)) {
            _tmpCreatedByAccountId = null
          } else {
            _tmpCreatedByAccountId = _stmt.getLong(_columnIndexOfCreatedByAccountId).toInt()
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpInReplyToId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToId)) {
            _tmpInReplyToId = null
          } else {
            _tmpInReplyToId = _stmt.getLong(_columnIndexOfInReplyToId).toInt()
          }
          val _tmpInReplyToLocalId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToLocalId)) {
            _tmpInReplyToLocalId = null
          } else {
            _tmpInReplyToLocalId = _stmt.getLong(_columnIndexOfInReplyToLocalId).toInt()
          }
          val _tmpInputMode: String
          _tmpInputMode = _stmt.getText(_columnIndexOfInputMode)
          _result =
              CommunicatorHistoryEntity(_tmpId,_tmpGroupId,_tmpBackendId,_tmpSetId,_tmpType,_tmpIsPhrase,_tmpIsLlmGenerated,_tmpIsManuallyEdited,_tmpText,_tmpCardIdsCsv,_tmpCreatedAt,_tmpUpdatedAt,_tmpLocalPending,_tmpHistorySource,_tmpChannel,_tmpSender,_tmpComboKey,_tmpCardsSnapshot,_tmpQuickReplies,_tmpDeliveredAt,_tmpConversationId,_tmpSenderProfileId,_tmpCreatedByAccountId,_tmpClientMessageId,_tmpInReplyToId,_tmpInReplyToLocalId,_tmpInputMode)
        } else {
          // No matching row gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a row by its local id in any group and returns null if it is absent. insertHistory
   * returns this kind of id as a Long, while this method takes an Int.
   */
  public override suspend fun getHistoryById(id: Int): CommunicatorHistoryEntity? {
    // id is also the key used by the update adapter, markHistorySynced and deleteHistoryById, so
    // this is the lookup that matches those writes.
    val _sql: String = "SELECT * FROM communicator_history WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfBackendId: Int = getColumnIndexOrThrow(_stmt, "backendId")
        val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIsPhrase: Int = getColumnIndexOrThrow(_stmt, "isPhrase")
        val _columnIndexOfIsLlmGenerated: Int = getColumnIndexOrThrow(_stmt, "isLlmGenerated")
        val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCardIdsCsv: Int = getColumnIndexOrThrow(_stmt, "cardIdsCsv")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLocalPending: Int = getColumnIndexOrThrow(_stmt, "localPending")
        val _columnIndexOfHistorySource: Int = getColumnIndexOrThrow(_stmt, "historySource")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfComboKey: Int = getColumnIndexOrThrow(_stmt, "comboKey")
        val _columnIndexOfCardsSnapshot: Int = getColumnIndexOrThrow(_stmt, "cardsSnapshot")
        val _columnIndexOfQuickReplies: Int = getColumnIndexOrThrow(_stmt, "quickReplies")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderProfileId: Int = getColumnIndexOrThrow(_stmt, "senderProfileId")
        val _columnIndexOfCreatedByAccountId: Int = getColumnIndexOrThrow(_stmt, "createdByAccountId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfInReplyToId: Int = getColumnIndexOrThrow(_stmt, "inReplyToId")
        val _columnIndexOfInReplyToLocalId: Int = getColumnIndexOrThrow(_stmt, "inReplyToLocalId")
        val _columnIndexOfInputMode: Int = getColumnIndexOrThrow(_stmt, "inputMode")
        // As with the other single-row readers, only one step is taken, so any further matching
        // rows are never read.
        val _result: CommunicatorHistoryEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpBackendId: Int?
          if (_stmt.isNull(_columnIndexOfBackendId)) {
            _tmpBackendId = null
          } else {
            _tmpBackendId = _stmt.getLong(_columnIndexOfBackendId).toInt()
          }
          val _tmpSetId: Int?
          if (_stmt.isNull(_columnIndexOfSetId)) {
            _tmpSetId = null
          } else {
            _tmpSetId = _stmt.getLong(_columnIndexOfSetId).toInt()
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpIsPhrase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPhrase).toInt()
          _tmpIsPhrase = _tmp != 0
          val _tmpIsLlmGenerated: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLlmGenerated).toInt()
          _tmpIsLlmGenerated = _tmp_1 != 0
          val _tmpIsManuallyEdited: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
          _tmpIsManuallyEdited = _tmp_2 != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCardIdsCsv: String
          _tmpCardIdsCsv = _stmt.getText(_columnIndexOfCardIdsCsv)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpLocalPending: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLocalPending).toInt()
          _tmpLocalPending = _tmp_3 != 0
          val _tmpHistorySource: String
          _tmpHistorySource = _stmt.getText(_columnIndexOfHistorySource)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpComboKey: String
          _tmpComboKey = _stmt.getText(_columnIndexOfComboKey)
          val _tmpCardsSnapshot: String?
          if (_stmt.isNull(_columnIndexOfCardsSnapshot)) {
            _tmpCardsSnapshot = null
          } else {
            _tmpCardsSnapshot = _stmt.getText(_columnIndexOfCardsSnapshot)
          }
          val _tmpQuickReplies: String?
          if (_stmt.isNull(_columnIndexOfQuickReplies)) {
            _tmpQuickReplies = null
          } else {
            _tmpQuickReplies = _stmt.getText(_columnIndexOfQuickReplies)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpConversationId: Int?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          }
          val _tmpSenderProfileId: Int?
          if (_stmt.isNull(_columnIndexOfSenderProfileId)) {
            _tmpSenderProfileId = null
          } else {
            _tmpSenderProfileId = _stmt.getLong(_columnIndexOfSenderProfileId).toInt()
          }
          val _tmpCreatedByAccountId: Int?
          if (_stmt.isNull(_columnIndexOfCreatedByAccountId)) {
            _tmpCreatedByAccountId = null
          } else {
            _tmpCreatedByAccountId = _stmt.getLong(_columnIndexOfCreatedByAccountId).toInt()
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpInReplyToId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToId)) {
            _tmpInReplyToId = null
          } else {
            _tmpInReplyToId = _stmt.getLong(_columnIndexOfInReplyToId).toInt()
          }
          val _tmpInReplyToLocalId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToLocalId)) {
            _tmpInReplyToLocalId = null
          } else {
            _tmpInReplyToLocalId = _stmt.getLong(_columnIndexOfInReplyToLocalId).toInt()
          }
          val _tmpInputMode: String
          _tmpInputMode = _stmt.getText(_columnIndexOfInputMode)
          _result =
              CommunicatorHistoryEntity(_tmpId,_tmpGroupId,_tmpBackendId,_tmpSetId,_tmpType,_tmpIsPhrase,_tmpIsLlmGenerated,_tmpIsManuallyEdited,_tmpText,_tmpCardIdsCsv,_tmpCreatedAt,_tmpUpdatedAt,_tmpLocalPending,_tmpHistorySource,_tmpChannel,_tmpSender,_tmpComboKey,_tmpCardsSnapshot,_tmpQuickReplies,_tmpDeliveredAt,_tmpConversationId,_tmpSenderProfileId,_tmpCreatedByAccountId,_tmpClientMessageId,_tmpInReplyToId,_tmpInReplyToLocalId,_tmpInputMode)
        } else {
          // An id with no row returns null, so callers can check for existence without catching an
          // exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a group's row by its clientMessageId, or returns null. Both conditions must hold, so the
   * same clientMessageId in another group is not returned.
   */
  public override suspend fun getHistoryByClientMessageId(groupId: Int, clientMessageId: String):
      CommunicatorHistoryEntity? {
    // LIMIT 1 without ORDER BY means that, if duplicates exist within a group, the row returned is
    // not fixed.
    val _sql: String =
        "SELECT * FROM communicator_history WHERE groupId = ? AND clientMessageId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        _argIndex = 2
        // bindText is used because clientMessageId is a String. The parameter is non-null, so this
        // query cannot be asked for rows with a NULL value.
        _stmt.bindText(_argIndex, clientMessageId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfBackendId: Int = getColumnIndexOrThrow(_stmt, "backendId")
        val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIsPhrase: Int = getColumnIndexOrThrow(_stmt, "isPhrase")
        val _columnIndexOfIsLlmGenerated: Int = getColumnIndexOrThrow(_stmt, "isLlmGenerated")
        val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCardIdsCsv: Int = getColumnIndexOrThrow(_stmt, "cardIdsCsv")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLocalPending: Int = getColumnIndexOrThrow(_stmt, "localPending")
        val _columnIndexOfHistorySource: Int = getColumnIndexOrThrow(_stmt, "historySource")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfComboKey: Int = getColumnIndexOrThrow(_stmt, "comboKey")
        val _columnIndexOfCardsSnapshot: Int = getColumnIndexOrThrow(_stmt, "cardsSnapshot")
        val _columnIndexOfQuickReplies: Int = getColumnIndexOrThrow(_stmt, "quickReplies")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderProfileId: Int = getColumnIndexOrThrow(_stmt, "senderProfileId")
        val _columnIndexOfCreatedByAccountId: Int = getColumnIndexOrThrow(_stmt, "createdByAccountId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfInReplyToId: Int = getColumnIndexOrThrow(_stmt, "inReplyToId")
        val _columnIndexOfInReplyToLocalId: Int = getColumnIndexOrThrow(_stmt, "inReplyToLocalId")
        val _columnIndexOfInputMode: Int = getColumnIndexOrThrow(_stmt, "inputMode")
        val _result: CommunicatorHistoryEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpBackendId: Int?
          if (_stmt.isNull(_columnIndexOfBackendId)) {
            _tmpBackendId = null
          } else {
            _tmpBackendId = _stmt.getLong(_columnIndexOfBackendId).toInt()
          }
          val _tmpSetId: Int?
          if (_stmt.isNull(_columnIndexOfSetId)) {
            _tmpSetId = null
          } else {
            _tmpSetId = _stmt.getLong(_columnIndexOfSetId).toInt()
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpIsPhrase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPhrase).toInt()
          _tmpIsPhrase = _tmp != 0
          val _tmpIsLlmGenerated: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLlmGenerated).toInt()
          _tmpIsLlmGenerated = _tmp_1 != 0
          val _tmpIsManuallyEdited: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
          _tmpIsManuallyEdited = _tmp_2 != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCardIdsCsv: String
          _tmpCardIdsCsv = _stmt.getText(_columnIndexOfCardIdsCsv)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpLocalPending: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLocalPending).toInt()
          _tmpLocalPending = _tmp_3 != 0
          val _tmpHistorySource: String
          _tmpHistorySource = _stmt.getText(_columnIndexOfHistorySource)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpComboKey: String
          _tmpComboKey = _stmt.getText(_columnIndexOfComboKey)
          val _tmpCardsSnapshot: String?
          if (_stmt.isNull(_columnIndexOfCardsSnapshot)) {
            _tmpCardsSnapshot = null
          } else {
            _tmpCardsSnapshot = _stmt.getText(_columnIndexOfCardsSnapshot)
          }
          val _tmpQuickReplies: String?
          if (_stmt.isNull(_columnIndexOfQuickReplies)) {
            _tmpQuickReplies = null
          } else {
            _tmpQuickReplies = _stmt.getText(_columnIndexOfQuickReplies)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpConversationId: Int?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          }
          val _tmpSenderProfileId: Int?
          if (_stmt.isNull(_columnIndexOfSenderProfileId)) {
            _tmpSenderProfileId = null
          } else {
            _tmpSenderProfileId = _stmt.getLong(_columnIndexOfSenderProfileId).toInt()
          }
          val _tmpCreatedByAccountId: Int?
          if (_stmt.isNull(_columnIndexOfCreatedByAccountId)) {
            _tmpCreatedByAccountId = null
          } else {
            _tmpCreatedByAccountId = _stmt.getLong(_columnIndexOfCreatedByAccountId).toInt()
          }
          // This null branch is never taken for a returned row, because the WHERE clause only
          // matches rows whose clientMessageId equals the non-null argument.
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpInReplyToId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToId)) {
            _tmpInReplyToId = null
          } else {
            _tmpInReplyToId = _stmt.getLong(_columnIndexOfInReplyToId).toInt()
          }
          val _tmpInReplyToLocalId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToLocalId)) {
            _tmpInReplyToLocalId = null
          } else {
            _tmpInReplyToLocalId = _stmt.getLong(_columnIndexOfInReplyToLocalId).toInt()
          }
          val _tmpInputMode: String
          _tmpInputMode = _stmt.getText(_columnIndexOfInputMode)
          _result =
              CommunicatorHistoryEntity(_tmpId,_tmpGroupId,_tmpBackendId,_tmpSetId,_tmpType,_tmpIsPhrase,_tmpIsLlmGenerated,_tmpIsManuallyEdited,_tmpText,_tmpCardIdsCsv,_tmpCreatedAt,_tmpUpdatedAt,_tmpLocalPending,_tmpHistorySource,_tmpChannel,_tmpSender,_tmpComboKey,_tmpCardsSnapshot,_tmpQuickReplies,_tmpDeliveredAt,_tmpConversationId,_tmpSenderProfileId,_tmpCreatedByAccountId,_tmpClientMessageId,_tmpInReplyToId,_tmpInReplyToLocalId,_tmpInputMode)
        } else {
          // No row in the group with that clientMessageId gives null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams one conversation within one group, oldest first, and re-runs on every invalidation of
   * communicator_history. Both ids must match, and rows whose conversationId is NULL are never
   * included.
   */
  public override fun observeConversationHistory(groupId: Int, conversationId: Int):
      Flow<List<CommunicatorHistoryEntity>> {
    // Same SQL text as getConversationHistory. The two differ only in delivery: a stream here, a
    // single list there.
    val _sql: String =
        "\n        SELECT * FROM communicator_history\n         WHERE groupId = ? AND conversationId = ?\n         ORDER BY createdAt ASC, id ASC\n        "
    // Any write to the table re-runs this query, even one that touches another group or
    // conversation, and the list is rebuilt from the new result.
    return createFlow(__db, false, arrayOf("communicator_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, conversationId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfBackendId: Int = getColumnIndexOrThrow(_stmt, "backendId")
        val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIsPhrase: Int = getColumnIndexOrThrow(_stmt, "isPhrase")
        val _columnIndexOfIsLlmGenerated: Int = getColumnIndexOrThrow(_stmt, "isLlmGenerated")
        val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCardIdsCsv: Int = getColumnIndexOrThrow(_stmt, "cardIdsCsv")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLocalPending: Int = getColumnIndexOrThrow(_stmt, "localPending")
        val _columnIndexOfHistorySource: Int = getColumnIndexOrThrow(_stmt, "historySource")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfComboKey: Int = getColumnIndexOrThrow(_stmt, "comboKey")
        val _columnIndexOfCardsSnapshot: Int = getColumnIndexOrThrow(_stmt, "cardsSnapshot")
        val _columnIndexOfQuickReplies: Int = getColumnIndexOrThrow(_stmt, "quickReplies")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderProfileId: Int = getColumnIndexOrThrow(_stmt, "senderProfileId")
        val _columnIndexOfCreatedByAccountId: Int = getColumnIndexOrThrow(_stmt, "createdByAccountId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfInReplyToId: Int = getColumnIndexOrThrow(_stmt, "inReplyToId")
        val _columnIndexOfInReplyToLocalId: Int = getColumnIndexOrThrow(_stmt, "inReplyToLocalId")
        val _columnIndexOfInputMode: Int = getColumnIndexOrThrow(_stmt, "inputMode")
        // Each run starts a new list, so rows deleted since the last run are simply absent from
        // the next one.
        val _result: MutableList<CommunicatorHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CommunicatorHistoryEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpBackendId: Int?
          if (_stmt.isNull(_columnIndexOfBackendId)) {
            _tmpBackendId = null
          } else {
            _tmpBackendId = _stmt.getLong(_columnIndexOfBackendId).toInt()
          }
          val _tmpSetId: Int?
          if (_stmt.isNull(_columnIndexOfSetId)) {
            _tmpSetId = null
          } else {
            _tmpSetId = _stmt.getLong(_columnIndexOfSetId).toInt()
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpIsPhrase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPhrase).toInt()
          _tmpIsPhrase = _tmp != 0
          val _tmpIsLlmGenerated: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLlmGenerated).toInt()
          _tmpIsLlmGenerated = _tmp_1 != 0
          val _tmpIsManuallyEdited: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
          _tmpIsManuallyEdited = _tmp_2 != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCardIdsCsv: String
          _tmpCardIdsCsv = _stmt.getText(_columnIndexOfCardIdsCsv)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpLocalPending: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLocalPending).toInt()
          _tmpLocalPending = _tmp_3 != 0
          val _tmpHistorySource: String
          _tmpHistorySource = _stmt.getText(_columnIndexOfHistorySource)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpComboKey: String
          _tmpComboKey = _stmt.getText(_columnIndexOfComboKey)
          val _tmpCardsSnapshot: String?
          if (_stmt.isNull(_columnIndexOfCardsSnapshot)) {
            _tmpCardsSnapshot = null
          } else {
            _tmpCardsSnapshot = _stmt.getText(_columnIndexOfCardsSnapshot)
          }
          val _tmpQuickReplies: String?
          if (_stmt.isNull(_columnIndexOfQuickReplies)) {
            _tmpQuickReplies = null
          } else {
            _tmpQuickReplies = _stmt.getText(_columnIndexOfQuickReplies)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          // Because the WHERE clause requires conversationId = ?, every row here has a non-null
          // conversationId equal to the argument.
          val _tmpConversationId: Int?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          }
          val _tmpSenderProfileId: Int?
          if (_stmt.isNull(_columnIndexOfSenderProfileId)) {
            _tmpSenderProfileId = null
          } else {
            _tmpSenderProfileId = _stmt.getLong(_columnIndexOfSenderProfileId).toInt()
          }
          val _tmpCreatedByAccountId: Int?
          if (_stmt.isNull(_columnIndexOfCreatedByAccountId)) {
            _tmpCreatedByAccountId = null
          } else {
            _tmpCreatedByAccountId = _stmt.getLong(_columnIndexOfCreatedByAccountId).toInt()
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpInReplyToId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToId)) {
            _tmpInReplyToId = null
          } else {
            _tmpInReplyToId = _stmt.getLong(_columnIndexOfInReplyToId).toInt()
          }
          val _tmpInReplyToLocalId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToLocalId)) {
            _tmpInReplyToLocalId = null
          } else {
            _tmpInReplyToLocalId = _stmt.getLong(_columnIndexOfInReplyToLocalId).toInt()
          }
          val _tmpInputMode: String
          _tmpInputMode = _stmt.getText(_columnIndexOfInputMode)
          _item =
              CommunicatorHistoryEntity(_tmpId,_tmpGroupId,_tmpBackendId,_tmpSetId,_tmpType,_tmpIsPhrase,_tmpIsLlmGenerated,_tmpIsManuallyEdited,_tmpText,_tmpCardIdsCsv,_tmpCreatedAt,_tmpUpdatedAt,_tmpLocalPending,_tmpHistorySource,_tmpChannel,_tmpSender,_tmpComboKey,_tmpCardsSnapshot,_tmpQuickReplies,_tmpDeliveredAt,_tmpConversationId,_tmpSenderProfileId,_tmpCreatedByAccountId,_tmpClientMessageId,_tmpInReplyToId,_tmpInReplyToLocalId,_tmpInputMode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single-list form of observeConversationHistory for suspend callers. It returns an empty list
   * when the group has no rows in that conversation.
   */
  public override suspend fun getConversationHistory(groupId: Int, conversationId: Int):
      List<CommunicatorHistoryEntity> {
    val _sql: String =
        "\n        SELECT * FROM communicator_history\n         WHERE groupId = ? AND conversationId = ?\n         ORDER BY createdAt ASC, id ASC\n        "
    // The read-only call runs once and returns, so later inserts into the conversation are not
    // reflected in the returned list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, conversationId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfBackendId: Int = getColumnIndexOrThrow(_stmt, "backendId")
        val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIsPhrase: Int = getColumnIndexOrThrow(_stmt, "isPhrase")
        val _columnIndexOfIsLlmGenerated: Int = getColumnIndexOrThrow(_stmt, "isLlmGenerated")
        val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCardIdsCsv: Int = getColumnIndexOrThrow(_stmt, "cardIdsCsv")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLocalPending: Int = getColumnIndexOrThrow(_stmt, "localPending")
        val _columnIndexOfHistorySource: Int = getColumnIndexOrThrow(_stmt, "historySource")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfComboKey: Int = getColumnIndexOrThrow(_stmt, "comboKey")
        val _columnIndexOfCardsSnapshot: Int = getColumnIndexOrThrow(_stmt, "cardsSnapshot")
        val _columnIndexOfQuickReplies: Int = getColumnIndexOrThrow(_stmt, "quickReplies")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderProfileId: Int = getColumnIndexOrThrow(_stmt, "senderProfileId")
        val _columnIndexOfCreatedByAccountId: Int = getColumnIndexOrThrow(_stmt, "createdByAccountId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfInReplyToId: Int = getColumnIndexOrThrow(_stmt, "inReplyToId")
        val _columnIndexOfInReplyToLocalId: Int = getColumnIndexOrThrow(_stmt, "inReplyToLocalId")
        val _columnIndexOfInputMode: Int = getColumnIndexOrThrow(_stmt, "inputMode")
        // Rows are added in the ORDER BY sequence: createdAt ascending, then id ascending for rows
        // created at the same time.
        val _result: MutableList<CommunicatorHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CommunicatorHistoryEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpBackendId: Int?
          if (_stmt.isNull(_columnIndexOfBackendId)) {
            _tmpBackendId = null
          } else {
            _tmpBackendId = _stmt.getLong(_columnIndexOfBackendId).toInt()
          }
          val _tmpSetId: Int?
          if (_stmt.isNull(_columnIndexOfSetId)) {
            _tmpSetId = null
          } else {
            _tmpSetId = _stmt.getLong(_columnIndexOfSetId).toInt()
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpIsPhrase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPhrase).toInt()
          _tmpIsPhrase = _tmp != 0
          val _tmpIsLlmGenerated: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLlmGenerated).toInt()
          _tmpIsLlmGenerated = _tmp_1 != 0
          val _tmpIsManuallyEdited: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
          _tmpIsManuallyEdited = _tmp_2 != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCardIdsCsv: String
          _tmpCardIdsCsv = _stmt.getText(_columnIndexOfCardIdsCsv)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpLocalPending: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLocalPending).toInt()
          _tmpLocalPending = _tmp_3 != 0
          val _tmpHistorySource: String
          _tmpHistorySource = _stmt.getText(_columnIndexOfHistorySource)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpComboKey: String
          _tmpComboKey = _stmt.getText(_columnIndexOfComboKey)
          val _tmpCardsSnapshot: String?
          if (_stmt.isNull(_columnIndexOfCardsSnapshot)) {
            _tmpCardsSnapshot = null
          } else {
            _tmpCardsSnapshot = _stmt.getText(_columnIndexOfCardsSnapshot)
          }
          val _tmpQuickReplies: String?
          if (_stmt.isNull(_columnIndexOfQuickReplies)) {
            _tmpQuickReplies = null
          } else {
            _tmpQuickReplies = _stmt.getText(_columnIndexOfQuickReplies)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          // As in the flow version, every returned row matched conversationId = ?, so this value
          // is never null here.
          val _tmpConversationId: Int?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          }
          val _tmpSenderProfileId: Int?
          if (_stmt.isNull(_columnIndexOfSenderProfileId)) {
            _tmpSenderProfileId = null
          } else {
            _tmpSenderProfileId = _stmt.getLong(_columnIndexOfSenderProfileId).toInt()
          }
          val _tmpCreatedByAccountId: Int?
          if (_stmt.isNull(_columnIndexOfCreatedByAccountId)) {
            _tmpCreatedByAccountId = null
          } else {
            _tmpCreatedByAccountId = _stmt.getLong(_columnIndexOfCreatedByAccountId).toInt()
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpInReplyToId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToId)) {
            _tmpInReplyToId = null
          } else {
            _tmpInReplyToId = _stmt.getLong(_columnIndexOfInReplyToId).toInt()
          }
          val _tmpInReplyToLocalId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToLocalId)) {
            _tmpInReplyToLocalId = null
          } else {
            _tmpInReplyToLocalId = _stmt.getLong(_columnIndexOfInReplyToLocalId).toInt()
          }
          val _tmpInputMode: String
          _tmpInputMode = _stmt.getText(_columnIndexOfInputMode)
          _item =
              CommunicatorHistoryEntity(_tmpId,_tmpGroupId,_tmpBackendId,_tmpSetId,_tmpType,_tmpIsPhrase,_tmpIsLlmGenerated,_tmpIsManuallyEdited,_tmpText,_tmpCardIdsCsv,_tmpCreatedAt,_tmpUpdatedAt,_tmpLocalPending,_tmpHistorySource,_tmpChannel,_tmpSender,_tmpComboKey,_tmpCardsSnapshot,_tmpQuickReplies,_tmpDeliveredAt,_tmpConversationId,_tmpSenderProfileId,_tmpCreatedByAccountId,_tmpClientMessageId,_tmpInReplyToId,_tmpInReplyToLocalId,_tmpInputMode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a group's rows whose localPending is 1, oldest first, so unsynced entries come out in
   * creation order. markHistorySynced clears the flag, which removes a row from later results.
   */
  public override suspend fun getPendingHistory(groupId: Int): List<CommunicatorHistoryEntity> {
    // The literal 1 matches what the insert and update adapters store for true.
    val _sql: String =
        "SELECT * FROM communicator_history WHERE groupId = ? AND localPending = 1 ORDER BY createdAt ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfBackendId: Int = getColumnIndexOrThrow(_stmt, "backendId")
        val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIsPhrase: Int = getColumnIndexOrThrow(_stmt, "isPhrase")
        val _columnIndexOfIsLlmGenerated: Int = getColumnIndexOrThrow(_stmt, "isLlmGenerated")
        val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCardIdsCsv: Int = getColumnIndexOrThrow(_stmt, "cardIdsCsv")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLocalPending: Int = getColumnIndexOrThrow(_stmt, "localPending")
        val _columnIndexOfHistorySource: Int = getColumnIndexOrThrow(_stmt, "historySource")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfComboKey: Int = getColumnIndexOrThrow(_stmt, "comboKey")
        val _columnIndexOfCardsSnapshot: Int = getColumnIndexOrThrow(_stmt, "cardsSnapshot")
        val _columnIndexOfQuickReplies: Int = getColumnIndexOrThrow(_stmt, "quickReplies")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderProfileId: Int = getColumnIndexOrThrow(_stmt, "senderProfileId")
        val _columnIndexOfCreatedByAccountId: Int = getColumnIndexOrThrow(_stmt, "createdByAccountId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfInReplyToId: Int = getColumnIndexOrThrow(_stmt, "inReplyToId")
        val _columnIndexOfInReplyToLocalId: Int = getColumnIndexOrThrow(_stmt, "inReplyToLocalId")
        val _columnIndexOfInputMode: Int = getColumnIndexOrThrow(_stmt, "inputMode")
        // An empty list means the group has nothing pending.
        val _result: MutableList<CommunicatorHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CommunicatorHistoryEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpBackendId: Int?
          if (_stmt.isNull(_columnIndexOfBackendId)) {
            _tmpBackendId = null
          } else {
            _tmpBackendId = _stmt.getLong(_columnIndexOfBackendId).toInt()
          }
          val _tmpSetId: Int?
          if (_stmt.isNull(_columnIndexOfSetId)) {
            _tmpSetId = null
          } else {
            _tmpSetId = _stmt.getLong(_columnIndexOfSetId).toInt()
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpIsPhrase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPhrase).toInt()
          _tmpIsPhrase = _tmp != 0
          val _tmpIsLlmGenerated: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLlmGenerated).toInt()
          _tmpIsLlmGenerated = _tmp_1 != 0
          val _tmpIsManuallyEdited: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
          _tmpIsManuallyEdited = _tmp_2 != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCardIdsCsv: String
          _tmpCardIdsCsv = _stmt.getText(_columnIndexOfCardIdsCsv)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpLocalPending: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLocalPending).toInt()
          // Every row returned here has localPending true, because the filter only admits rows
          // where the stored value is 1.
          _tmpLocalPending = _tmp_3 != 0
          val _tmpHistorySource: String
          _tmpHistorySource = _stmt.getText(_columnIndexOfHistorySource)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpComboKey: String
          _tmpComboKey = _stmt.getText(_columnIndexOfComboKey)
          val _tmpCardsSnapshot: String?
          if (_stmt.isNull(_columnIndexOfCardsSnapshot)) {
            _tmpCardsSnapshot = null
          } else {
            _tmpCardsSnapshot = _stmt.getText(_columnIndexOfCardsSnapshot)
          }
          val _tmpQuickReplies: String?
          if (_stmt.isNull(_columnIndexOfQuickReplies)) {
            _tmpQuickReplies = null
          } else {
            _tmpQuickReplies = _stmt.getText(_columnIndexOfQuickReplies)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpConversationId: Int?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          }
          val _tmpSenderProfileId: Int?
          if (_stmt.isNull(_columnIndexOfSenderProfileId)) {
            _tmpSenderProfileId = null
          } else {
            _tmpSenderProfileId = _stmt.getLong(_columnIndexOfSenderProfileId).toInt()
          }
          val _tmpCreatedByAccountId: Int?
          if (_stmt.isNull(_columnIndexOfCreatedByAccountId)) {
            _tmpCreatedByAccountId = null
          } else {
            _tmpCreatedByAccountId = _stmt.getLong(_columnIndexOfCreatedByAccountId).toInt()
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpInReplyToId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToId)) {
            _tmpInReplyToId = null
          } else {
            _tmpInReplyToId = _stmt.getLong(_columnIndexOfInReplyToId).toInt()
          }
          val _tmpInReplyToLocalId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToLocalId)) {
            _tmpInReplyToLocalId = null
          } else {
            _tmpInReplyToLocalId = _stmt.getLong(_columnIndexOfInReplyToLocalId).toInt()
          }
          val _tmpInputMode: String
          _tmpInputMode = _stmt.getText(_columnIndexOfInputMode)
          _item =
              CommunicatorHistoryEntity(_tmpId,_tmpGroupId,_tmpBackendId,_tmpSetId,_tmpType,_tmpIsPhrase,_tmpIsLlmGenerated,_tmpIsManuallyEdited,_tmpText,_tmpCardIdsCsv,_tmpCreatedAt,_tmpUpdatedAt,_tmpLocalPending,_tmpHistorySource,_tmpChannel,_tmpSender,_tmpComboKey,_tmpCardsSnapshot,_tmpQuickReplies,_tmpDeliveredAt,_tmpConversationId,_tmpSenderProfileId,_tmpCreatedByAccountId,_tmpClientMessageId,_tmpInReplyToId,_tmpInReplyToLocalId,_tmpInputMode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all of a group's rows that have the given non-empty comboKey, most recently updated
   * first.
   */
  public override suspend fun getHistoryByComboKey(groupId: Int, comboKey: String):
      List<CommunicatorHistoryEntity> {
    // comboKey <> '' keeps rows with an empty key out, so passing an empty comboKey returns an
    // empty list instead of every keyless row. updatedAt DESC, id DESC orders rows by last update,
    // newest first, and puts the higher id first on ties.
    val _sql: String =
        "\n        SELECT * FROM communicator_history\n        WHERE groupId = ? AND comboKey = ? AND comboKey <> ''\n        ORDER BY updatedAt DESC, id DESC\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        _argIndex = 2
        // comboKey is bound as text to the second ?, and the comparison is exact equality on the
        // stored string.
        _stmt.bindText(_argIndex, comboKey)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfBackendId: Int = getColumnIndexOrThrow(_stmt, "backendId")
        val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfIsPhrase: Int = getColumnIndexOrThrow(_stmt, "isPhrase")
        val _columnIndexOfIsLlmGenerated: Int = getColumnIndexOrThrow(_stmt, "isLlmGenerated")
        val _columnIndexOfIsManuallyEdited: Int = getColumnIndexOrThrow(_stmt, "isManuallyEdited")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfCardIdsCsv: Int = getColumnIndexOrThrow(_stmt, "cardIdsCsv")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLocalPending: Int = getColumnIndexOrThrow(_stmt, "localPending")
        val _columnIndexOfHistorySource: Int = getColumnIndexOrThrow(_stmt, "historySource")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfComboKey: Int = getColumnIndexOrThrow(_stmt, "comboKey")
        val _columnIndexOfCardsSnapshot: Int = getColumnIndexOrThrow(_stmt, "cardsSnapshot")
        val _columnIndexOfQuickReplies: Int = getColumnIndexOrThrow(_stmt, "quickReplies")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfSenderProfileId: Int = getColumnIndexOrThrow(_stmt, "senderProfileId")
        val _columnIndexOfCreatedByAccountId: Int = getColumnIndexOrThrow(_stmt, "createdByAccountId")
        val _columnIndexOfClientMessageId: Int = getColumnIndexOrThrow(_stmt, "clientMessageId")
        val _columnIndexOfInReplyToId: Int = getColumnIndexOrThrow(_stmt, "inReplyToId")
        val _columnIndexOfInReplyToLocalId: Int = getColumnIndexOrThrow(_stmt, "inReplyToLocalId")
        val _columnIndexOfInputMode: Int = getColumnIndexOrThrow(_stmt, "inputMode")
        // Unlike the LIMIT 1 lookups, this returns every match, so duplicates sharing a comboKey
        // all appear.
        val _result: MutableList<CommunicatorHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CommunicatorHistoryEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpBackendId: Int?
          if (_stmt.isNull(_columnIndexOfBackendId)) {
            _tmpBackendId = null
          } else {
            _tmpBackendId = _stmt.getLong(_columnIndexOfBackendId).toInt()
          }
          val _tmpSetId: Int?
          if (_stmt.isNull(_columnIndexOfSetId)) {
            _tmpSetId = null
          } else {
            _tmpSetId = _stmt.getLong(_columnIndexOfSetId).toInt()
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpIsPhrase: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPhrase).toInt()
          _tmpIsPhrase = _tmp != 0
          val _tmpIsLlmGenerated: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLlmGenerated).toInt()
          _tmpIsLlmGenerated = _tmp_1 != 0
          val _tmpIsManuallyEdited: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsManuallyEdited).toInt()
          _tmpIsManuallyEdited = _tmp_2 != 0
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpCardIdsCsv: String
          _tmpCardIdsCsv = _stmt.getText(_columnIndexOfCardIdsCsv)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpLocalPending: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLocalPending).toInt()
          _tmpLocalPending = _tmp_3 != 0
          val _tmpHistorySource: String
          _tmpHistorySource = _stmt.getText(_columnIndexOfHistorySource)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpComboKey: String
          // Every comboKey read here equals the argument, because only exact matches pass the
          // filter.
          _tmpComboKey = _stmt.getText(_columnIndexOfComboKey)
          val _tmpCardsSnapshot: String?
          if (_stmt.isNull(_columnIndexOfCardsSnapshot)) {
            _tmpCardsSnapshot = null
          } else {
            _tmpCardsSnapshot = _stmt.getText(_columnIndexOfCardsSnapshot)
          }
          val _tmpQuickReplies: String?
          if (_stmt.isNull(_columnIndexOfQuickReplies)) {
            _tmpQuickReplies = null
          } else {
            _tmpQuickReplies = _stmt.getText(_columnIndexOfQuickReplies)
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpConversationId: Int?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          }
          val _tmpSenderProfileId: Int?
          if (_stmt.isNull(_columnIndexOfSenderProfileId)) {
            _tmpSenderProfileId = null
          } else {
            _tmpSenderProfileId = _stmt.getLong(_columnIndexOfSenderProfileId).toInt()
          }
          val _tmpCreatedByAccountId: Int?
          if (_stmt.isNull(_columnIndexOfCreatedByAccountId)) {
            _tmpCreatedByAccountId = null
          } else {
            _tmpCreatedByAccountId = _stmt.getLong(_columnIndexOfCreatedByAccountId).toInt()
          }
          val _tmpClientMessageId: String?
          if (_stmt.isNull(_columnIndexOfClientMessageId)) {
            _tmpClientMessageId = null
          } else {
            _tmpClientMessageId = _stmt.getText(_columnIndexOfClientMessageId)
          }
          val _tmpInReplyToId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToId)) {
            _tmpInReplyToId = null
          } else {
            _tmpInReplyToId = _stmt.getLong(_columnIndexOfInReplyToId).toInt()
          }
          val _tmpInReplyToLocalId: Int?
          if (_stmt.isNull(_columnIndexOfInReplyToLocalId)) {
            _tmpInReplyToLocalId = null
          } else {
            _tmpInReplyToLocalId = _stmt.getLong(_columnIndexOfInReplyToLocalId).toInt()
          }
          val _tmpInputMode: String
          _tmpInputMode = _stmt.getText(_columnIndexOfInputMode)
          _item =
              CommunicatorHistoryEntity(_tmpId,_tmpGroupId,_tmpBackendId,_tmpSetId,_tmpType,_tmpIsPhrase,_tmpIsLlmGenerated,_tmpIsManuallyEdited,_tmpText,_tmpCardIdsCsv,_tmpCreatedAt,_tmpUpdatedAt,_tmpLocalPending,_tmpHistorySource,_tmpChannel,_tmpSender,_tmpComboKey,_tmpCardsSnapshot,_tmpQuickReplies,_tmpDeliveredAt,_tmpConversationId,_tmpSenderProfileId,_tmpCreatedByAccountId,_tmpClientMessageId,_tmpInReplyToId,_tmpInReplyToLocalId,_tmpInputMode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets backendId, clears localPending and stamps updatedAt on the row whose id is localId, in
   * one writable transaction. Example: localId 12 with backendId 340 leaves row 12 with backendId
   * 340 and localPending 0, so getPendingHistory skips it and getHistoryByBackendId(group, 340)
   * finds it. A localId with no row changes nothing and raises no error.
   */
  public override suspend fun markHistorySynced(
    localId: Int,
    backendId: Int,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE communicator_history SET backendId = ?, localPending = 0, updatedAt = ? WHERE id = ?"
    // The statement is prepared inside the transaction that performSuspending opened, so the
    // update commits or rolls back with it.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Parameter order follows the SQL: backendId, then updatedAt, then localId for the WHERE
      // clause. Swapping any two would write the wrong columns or miss the row.
      _stmt.bindLong(_argIndex, backendId.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindLong(_argIndex, localId.toLong())
      // A single step runs the UPDATE. The statement returns no rows, so step only performs the
      // write, and its Boolean result is not used.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the row with the given local id in a writable transaction, and a missing row is not an
   * error. When a row is removed, collectors of the two Flow methods get a re-queried list.
   */
  public override suspend fun deleteHistoryById(id: Int): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM communicator_history WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      // One step executes the DELETE. The number of rows removed is not returned to the caller.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row of one group and leaves other groups untouched. A group with no rows makes
   * this a no-op, and afterwards countHistoryByGroup omits the group entirely.
   */
  public override suspend fun deleteAllHistoryForGroup(groupId: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM communicator_history WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, groupId.toLong())
      // The whole group goes in one statement inside the transaction, so either all its rows are
      // deleted or, on failure, none are.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves every row from fromGroupId to toGroupId with one UPDATE inside a writable transaction.
   * Rows already in toGroupId stay, and the two sets merge, while equal ids change nothing.
   * Example: 3 rows in group 1 and 2 in group 2 become 5 rows in group 2, and group 1 no longer
   * appears in countHistoryByGroup.
   */
  public override suspend fun reassignGroup(fromGroupId: Int, toGroupId: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE communicator_history SET groupId = ? WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // toGroupId fills the SET placeholder first and fromGroupId the WHERE placeholder second,
      // mirroring the SQL. Swapped arguments would move rows the other way.
      _stmt.bindLong(_argIndex, toGroupId.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, fromGroupId.toLong())
      // A single step applies the update to every matching row at once.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports no type converter classes. Every column here is bound and read directly with bindLong,
   * bindText, bindNull, getLong or getText.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
