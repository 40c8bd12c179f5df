/*
 * Keeps, for each group, a queue of pending server changes in SQLite and returns them in createdAt
 * order. insert adds events. getNextDue, getOldest and getByTypes read them back. deleteById
 * removes an event. incrementAttempts and scheduleRetry change its retry state instead. Every
 * method sends its statement through performSuspending on the one Room database, read-only for
 * queries and inside a write transaction for changes. Row reads all pass through the single
 * converter in the companion object.
 */
package com.example.govori.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * OutboxDao over the `outbox_events` table. The interface's SQL names snake_case columns
 * (group_id, next_attempt_at, created_at, last_error); the schema spells them in camelCase and the
 * queries here use the schema's names.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class OutboxDao_Impl(
  __db: RoomDatabase,
) : OutboxDao {
  /**
   * The Room database every method runs on. init copies the constructor parameter of the same name
   * into it.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call. It holds the INSERT text and the bind
   * order for all eight columns.
   */
  private val __insertAdapterOfOutboxEventEntity: EntityInsertAdapter<OutboxEventEntity>
  init {
    // Assigned before anything else, because every query and the adapter read this field.
    this.__db = __db
    // Plain @Insert: a conflicting id aborts. nullif(?, 0) lets SQLite assign the id of a new event.
    this.__insertAdapterOfOutboxEventEntity = object : EntityInsertAdapter<OutboxEventEntity>() {
      // The column list and the placeholders must stay in the same order as the bind calls below:
      // id is position 1 and nextAttemptAt is position 8.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `outbox_events` (`id`,`groupId`,`type`,`payload`,`createdAt`,`attempts`,`lastError`,`nextAttemptAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Binds one event into the prepared INSERT. SQLite placeholder positions start at 1.
      protected override fun bind(statement: SQLiteStatement, entity: OutboxEventEntity) {
        statement.bindLong(1, entity.id)
        // groupId and attempts are Int in the entity but are stored as INTEGER. They widen to Long
        // here and narrow back with toInt() on read.
        statement.bindLong(2, entity.groupId.toLong())
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.payload)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.attempts.toLong())
        // lastError is the only nullable column, so it is the only one that needs bindNull.
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastError)
        }
        statement.bindLong(8, entity.nextAttemptAt)
      }
    }
  }

  /**
   * Runs in a write transaction (read-only false, in-transaction true). Returns the row id SQLite
   * gives the row. For an event left at the default id 0, nullif turns the id into NULL, so the
   * result is the newly assigned id.
   */
  public override suspend fun insert(event: OutboxEventEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfOutboxEventEntity.insertAndReturnId(_connection, event)
    _result
  }

  public override suspend fun getNextDue(groupId: Int, now: Long): OutboxEventEntity? {
    // Only events whose nextAttemptAt has been reached qualify, and the one with the oldest
    // createdAt wins. Example: events created at 100 (nextAttemptAt 500) and at 200 (nextAttemptAt
    // 200), with now 300, return the second, because the first is still waiting.
    val _sql: String = "SELECT * FROM outbox_events WHERE groupId = ? AND nextAttemptAt <= ? ORDER BY createdAt ASC LIMIT 1"
    // Runs read-only and outside a transaction. finally closes the statement even when binding or
    // reading throws.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        _stmt.bindLong(2, now)
        // The converter collects all rows of the LIMIT 1 query, so firstOrNull returns null when
        // no event is due.
        __entityStatementConverter_OutboxEventEntity(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByTypes(groupId: Int, types: List<String>): List<OutboxEventEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SQL is built at call time because the IN list grows with the size of types, so each list
    // size gives different SQL text.
    _stringBuilder.append("SELECT * FROM outbox_events WHERE groupId = ? AND type IN (")
    val _inputSize: Int = types.size
    // Appends one ? per type, separated by commas. For two types the clause becomes IN (?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY createdAt ASC")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // groupId takes placeholder 1, so the types start at 2. With types [a, b], a binds to 2
        // and b to 3.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        _argIndex = 2
        for (_item: String in types) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Returns every matching event, oldest createdAt first, whether or not its nextAttemptAt
        // has been reached.
        __entityStatementConverter_OutboxEventEntity(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countPending(groupId: Int, type: String, payload: String): Int {
    // Matches type and payload exactly, with no filter on attempts or nextAttemptAt, so events
    // waiting for a retry count too.
    val _sql: String = "SELECT COUNT(*) FROM outbox_events WHERE groupId = ? AND type = ? AND payload = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        _stmt.bindText(2, type)
        _stmt.bindText(3, payload)
        val _result: Int
        // COUNT(*) returns one row even when nothing matches, so the count is normally read here.
        // The else branch gives 0 if no row comes back.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: Long) {
    // Removes one event by primary key. An unknown id changes nothing and raises no error.
    val _sql: String = "DELETE FROM outbox_events WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun incrementAttempts(id: Long, error: String?) {
    // attempts goes up by one and lastError is replaced, not appended, so passing null clears the
    // earlier error. nextAttemptAt is not touched, so the event stays due unless scheduleRetry
    // moves it.
    val _sql: String = "UPDATE outbox_events SET attempts = attempts + 1, lastError = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (error == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, error)
        }
        _stmt.bindLong(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun scheduleRetry(id: Long, nextAttemptAt: Long, error: String?) {
    // Moves the event's due time and replaces lastError without changing attempts. Example: after
    // nextAttemptAt is set to 5000, getNextDue skips the event for any now below 5000.
    val _sql: String = "UPDATE outbox_events SET nextAttemptAt = ?, lastError = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, nextAttemptAt)
        if (error == null) {
          _stmt.bindNull(2)
        } else {
          _stmt.bindText(2, error)
        }
        _stmt.bindLong(3, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countAll(groupId: Int): Int {
    // Counts every event of the group, whether it is due or not.
    val _sql: String = "SELECT COUNT(*) FROM outbox_events WHERE groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getOldest(groupId: Int): OutboxEventEntity? {
    // Works like getNextDue without the due check: it returns the group's oldest event even if its
    // retry time is still ahead.
    val _sql: String = "SELECT * FROM outbox_events WHERE groupId = ? ORDER BY createdAt ASC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        __entityStatementConverter_OutboxEventEntity(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getEarliestNextAttempt(groupId: Int): Long? {
    // MIN over no rows still returns one row holding NULL, so the value is checked with isNull. A
    // group with no events gives null, not 0.
    val _sql: String = "SELECT MIN(nextAttemptAt) FROM outbox_events WHERE groupId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        val _result: Long?
        if (_stmt.step() && !_stmt.isNull(0)) {
          _result = _stmt.getLong(0)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllForGroup(groupId: Int) {
    // Removes every event of the group in one statement, whatever its retry state.
    val _sql: String = "DELETE FROM outbox_events WHERE groupId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun reassignGroup(fromGroupId: Int, toGroupId: Int) {
    // Moves all events from one group to another in a single UPDATE. Rows keep their ids,
    // createdAt and retry state, so they take their place in the target group by createdAt. If
    // both ids are equal, nothing changes.
    val _sql: String = "UPDATE outbox_events SET groupId = ? WHERE groupId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, toGroupId.toLong())
        _stmt.bindLong(2, fromGroupId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column is an INTEGER or TEXT value bound
     * directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Turns each result row into an OutboxEventEntity. Column positions are looked up by name
     * once, before the first step, so any column order from SELECT * works. getColumnIndexOrThrow
     * throws if a column is missing. An empty result gives an empty list.
     */
    private fun __entityStatementConverter_OutboxEventEntity(_stmt: SQLiteStatement): MutableList<OutboxEventEntity> {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
      val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
      val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
      val _result: MutableList<OutboxEventEntity> = mutableListOf()
      while (_stmt.step()) {
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        // Arguments follow the entity's constructor order, with groupId and attempts narrowed back
        // to Int.
        _result.add(OutboxEventEntity(_stmt.getLong(_columnIndexOfId), _stmt.getLong(_columnIndexOfGroupId).toInt(), _stmt.getText(_columnIndexOfType), _stmt.getText(_columnIndexOfPayload), _stmt.getLong(_columnIndexOfCreatedAt), _stmt.getLong(_columnIndexOfAttempts).toInt(), _tmpLastError, _stmt.getLong(_columnIndexOfNextAttemptAt)))
      }
      return _result
    }
  }
}
