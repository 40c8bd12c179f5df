/*
 * Stores workspace groups in the workspace_groups table and reads them back as GroupEntity or
 * GroupWithCounts values, implementing GroupDao on top of Room. Writes go through two statement
 * adapters built once in init, or through single UPDATE and DELETE statements, each run inside a
 * write transaction by performSuspending. Reads prepare a statement on a connection from the
 * database, look up or fix the column indexes, step through the rows and copy each column into
 * local values. They close the statement in a finally block. Nullable columns are checked with
 * isNull before reading, and autoCreated is stored as 1 or 0. Only observeGroupsWithCounts returns
 * a Flow, which re-runs its query when the tables it watches change.
 */
package com.example.govori.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class GroupDao_Impl(
  __db: RoomDatabase,
) : GroupDao {
  /**
   * Database that every call runs against; every statement in this class borrows a connection from
   * it through performSuspending or createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Adapter used by upsert, built once so that its SQL text and binding logic are shared by every
   * insert.
   */
  private val __insertAdapterOfGroupEntity: EntityInsertAdapter<GroupEntity>

  /**
   * Adapter used by update; it binds the whole entity and then binds the id again for the WHERE
   * clause.
   */
  private val __updateAdapterOfGroupEntity: EntityDeleteOrUpdateAdapter<GroupEntity>
  /**
   * Both adapters are assigned here before any DAO method can run, so every call finds them ready.
   */
  init {
    this.__db = __db
    // With INSERT OR REPLACE, a row that conflicts on a constraint is removed and the new row is
    // written in its place, so upsert does not fail on a duplicate key. Every column, nullable
    // ones included, is overwritten from the entity.
    this.__insertAdapterOfGroupEntity = object : EntityInsertAdapter<GroupEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `workspace_groups` (`id`,`name`,`createdAt`,`lastOpenedAt`,`deletedAt`,`serverGroupId`,`autoCreated`) VALUES (?,?,?,?,?,?,?)"

      // Parameter positions are 1-based and must follow the column list in createQuery. Adding or
      // reordering a column in one place but not the other shifts every later value into the wrong
      // column.
      protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
        // The Int id is widened to Long, because SQLiteStatement binds integers only as Long.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        // Nullable fields need an explicit bindNull, since bindLong takes a non-null Long. The
        // same pattern repeats for deletedAt and serverGroupId.
        val _tmpLastOpenedAt: Long? = entity.lastOpenedAt
        if (_tmpLastOpenedAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpLastOpenedAt)
        }
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpDeletedAt)
        }
        val _tmpServerGroupId: Int? = entity.serverGroupId
        if (_tmpServerGroupId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpServerGroupId.toLong())
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers below
        // turn any nonzero value back into true.
        val _tmp: Int = if (entity.autoCreated) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
    // UPDATE OR ABORT stops the statement on a constraint error. If no row has a matching id, the
    // statement leaves the table unchanged and raises no error.
    this.__updateAdapterOfGroupEntity = object : EntityDeleteOrUpdateAdapter<GroupEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `workspace_groups` SET `id` = ?,`name` = ?,`createdAt` = ?,`lastOpenedAt` = ?,`deletedAt` = ?,`serverGroupId` = ?,`autoCreated` = ? WHERE `id` = ?"

      // Binds the same seven columns as the insert adapter, then binds the id a second time as
      // parameter 8 for the WHERE clause, so the row is matched and its id is written back
      // unchanged.
      protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        val _tmpLastOpenedAt: Long? = entity.lastOpenedAt
        if (_tmpLastOpenedAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpLastOpenedAt)
        }
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpDeletedAt)
        }
        val _tmpServerGroupId: Int? = entity.serverGroupId
        if (_tmpServerGroupId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpServerGroupId.toLong())
        }
        val _tmp: Int = if (entity.autoCreated) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // Parameter 8 is the match key: for an entity with id -4, the statement becomes SET id =
        // -4, … WHERE id = -4.
        statement.bindLong(8, entity.id.toLong())
      }
    }
  }

  /**
   * Passing false and then true to performSuspending asks for a writable connection inside a
   * transaction, so the insert is committed or rolled back as one unit.
   */
  public override suspend fun upsert(group: GroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupEntity.insert(_connection, group)
  }

  /**
   * handle returns the number of rows changed, and that number is dropped here, so a caller cannot
   * tell whether the group existed.
   */
  public override suspend fun update(group: GroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfGroupEntity.handle(_connection, group)
  }

  /**
   * Soft-deleted groups are skipped. SQLite treats NULL as smaller than any value, so with DESC
   * the groups never opened come last: lastOpenedAt values 200, null and 100 sort as 200, 100,
   * null. Ties, including all the nulls, fall back to the newest createdAt first.
   */
  public override suspend fun getGroups(): List<GroupEntity> {
    val _sql: String = "SELECT * FROM workspace_groups WHERE deletedAt IS NULL ORDER BY lastOpenedAt DESC, createdAt DESC"
    // Passing true and then false selects a read-only connection without a transaction, which is
    // enough for a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * leaves the column order to the table, so indexes are looked up by name.
        // getColumnIndexOrThrow throws if a column is missing instead of reading the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfServerGroupId: Int = getColumnIndexOrThrow(_stmt, "serverGroupId")
        val _columnIndexOfAutoCreated: Int = getColumnIndexOrThrow(_stmt, "autoCreated")
        val _result: MutableList<GroupEntity> = mutableListOf()
        // step returns false once the rows run out, so an empty result gives an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpId: Int
          // toInt keeps only the low 32 bits, so a stored value outside the Int range wraps
          // instead of failing; 4294967301 would become 5.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastOpenedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastOpenedAt)) {
            _tmpLastOpenedAt = null
          } else {
            _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpServerGroupId: Int?
          if (_stmt.isNull(_columnIndexOfServerGroupId)) {
            _tmpServerGroupId = null
          } else {
            _tmpServerGroupId = _stmt.getLong(_columnIndexOfServerGroupId).toInt()
          }
          val _tmpAutoCreated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAutoCreated).toInt()
          _tmpAutoCreated = _tmp != 0
          // Constructor arguments are positional and must stay in GroupEntity's parameter order.
          _item = GroupEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastOpenedAt,_tmpDeletedAt,_tmpServerGroupId,_tmpAutoCreated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches by id without checking deletedAt, so a soft-deleted group is still returned. Null
   * means that no row has this id.
   */
  public override suspend fun getById(groupId: Int): GroupEntity? {
    val _sql: String = "SELECT * FROM workspace_groups WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfServerGroupId: Int = getColumnIndexOrThrow(_stmt, "serverGroupId")
        val _columnIndexOfAutoCreated: Int = getColumnIndexOrThrow(_stmt, "autoCreated")
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastOpenedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastOpenedAt)) {
            _tmpLastOpenedAt = null
          } else {
            _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpServerGroupId: Int?
          if (_stmt.isNull(_columnIndexOfServerGroupId)) {
            _tmpServerGroupId = null
          } else {
            _tmpServerGroupId = _stmt.getLong(_columnIndexOfServerGroupId).toInt()
          }
          val _tmpAutoCreated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAutoCreated).toInt()
          _tmpAutoCreated = _tmp != 0
          _result = GroupEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastOpenedAt,_tmpDeletedAt,_tmpServerGroupId,_tmpAutoCreated)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields exactly one row, so a table with no live groups returns 0 through the
   * first branch. Soft-deleted groups are not counted.
   */
  public override suspend fun countGroups(): Int {
    val _sql: String = "SELECT COUNT(*) FROM workspace_groups WHERE deletedAt IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column that the aggregate returns, so its index is fixed instead
          // of looked up.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike countGroups, this reads every row, soft-deleted ones included. On an empty table MIN
   * returns one row holding NULL, and the isNull check turns it into null. For ids -3, -1 and 5 it
   * returns -3.
   */
  public override suspend fun minGroupId(): Int? {
    val _sql: String = "SELECT MIN(id) FROM workspace_groups"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds groups that have autoCreated set, a negative id and a NULL deletedAt, and that have no
   * rows at all in cards, categories, sets or communicator_history. The child checks look at no
   * deletedAt column, so a single soft-deleted card keeps the group out of the result. Results run
   * from the highest id down, so -1 comes before -7.
   */
  public override suspend fun getEmptyAutoCreatedLocalGroups(): List<GroupEntity> {
    // trimMargin removes everything up to and including each line's leading '|', so the SQL keeps
    // its own indentation, and SQLite ignores the blank lines around it.
    val _sql: String = """
        |
        |        SELECT * FROM workspace_groups g
        |         WHERE g.autoCreated = 1
        |           AND g.id < 0
        |           AND g.deletedAt IS NULL
        |           AND NOT EXISTS (SELECT 1 FROM cards c WHERE c.groupId = g.id)
        |           AND NOT EXISTS (SELECT 1 FROM categories ct WHERE ct.groupId = g.id)
        |           AND NOT EXISTS (SELECT 1 FROM sets s WHERE s.groupId = g.id)
        |           AND NOT EXISTS (SELECT 1 FROM communicator_history h WHERE h.groupId = g.id)
        |         ORDER BY g.id DESC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfServerGroupId: Int = getColumnIndexOrThrow(_stmt, "serverGroupId")
        val _columnIndexOfAutoCreated: Int = getColumnIndexOrThrow(_stmt, "autoCreated")
        val _result: MutableList<GroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastOpenedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastOpenedAt)) {
            _tmpLastOpenedAt = null
          } else {
            _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpServerGroupId: Int?
          if (_stmt.isNull(_columnIndexOfServerGroupId)) {
            _tmpServerGroupId = null
          } else {
            _tmpServerGroupId = _stmt.getLong(_columnIndexOfServerGroupId).toInt()
          }
          val _tmpAutoCreated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAutoCreated).toInt()
          _tmpAutoCreated = _tmp != 0
          _item = GroupEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastOpenedAt,_tmpDeletedAt,_tmpServerGroupId,_tmpAutoCreated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the group only if it still matches the state the caller describes through the expected
   * card count and highest card id. For example, groupId -2, cardCount 12 and maxCardId 40 match
   * only when exactly 12 cards point at -2, no card of that group has an id above 40, and the
   * group has at most one communicator_history row.
   */
  public override suspend fun getUntouchedDemoGroup(
    groupId: Int,
    cardCount: Int,
    maxCardId: Int,
  ): GroupEntity? {
    // COALESCE turns the MAX over no cards into 0, so with cardCount 0 and maxCardId 0 a group
    // without cards passes both card checks. The card COUNT has no deletedAt filter, so
    // soft-deleted cards count toward cardCount.
    val _sql: String = """
        |
        |        SELECT * FROM workspace_groups g
        |         WHERE g.id = ?
        |           AND g.autoCreated = 1
        |           AND g.id < 0
        |           AND g.deletedAt IS NULL
        |           AND (SELECT COUNT(*) FROM cards c WHERE c.groupId = g.id) = ?
        |           AND (SELECT COALESCE(MAX(c.id), 0) FROM cards c WHERE c.groupId = g.id) <= ?
        |           AND (SELECT COUNT(*) FROM communicator_history h WHERE h.groupId = g.id) <= 1
        |         LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are bound in the order of the ? marks: the group id, then the card count,
        // then the highest card id.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, cardCount.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, maxCardId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfServerGroupId: Int = getColumnIndexOrThrow(_stmt, "serverGroupId")
        val _columnIndexOfAutoCreated: Int = getColumnIndexOrThrow(_stmt, "autoCreated")
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastOpenedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastOpenedAt)) {
            _tmpLastOpenedAt = null
          } else {
            _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpServerGroupId: Int?
          if (_stmt.isNull(_columnIndexOfServerGroupId)) {
            _tmpServerGroupId = null
          } else {
            _tmpServerGroupId = _stmt.getLong(_columnIndexOfServerGroupId).toInt()
          }
          val _tmpAutoCreated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAutoCreated).toInt()
          _tmpAutoCreated = _tmp != 0
          _result = GroupEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastOpenedAt,_tmpDeletedAt,_tmpServerGroupId,_tmpAutoCreated)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Each row pairs a live group with counts of its cards, categories and sets, counting only
   * children whose deletedAt is NULL. Groups come oldest createdAt first. On equal createdAt,
   * ABS(id) orders them by magnitude, so ids 1 and -2 come out as 1, -2.
   */
  public override fun observeGroupsWithCounts(): Flow<List<GroupWithCounts>> {
    val _sql: String = """
        |
        |        SELECT g.id AS id,
        |               g.name AS name,
        |               g.createdAt AS createdAt,
        |               g.lastOpenedAt AS lastOpenedAt,
        |               g.serverGroupId AS serverGroupId,
        |               (SELECT COUNT(*) FROM cards c
        |                 WHERE c.groupId = g.id AND c.deletedAt IS NULL) AS cardsCount,
        |               (SELECT COUNT(*) FROM categories ct
        |                 WHERE ct.groupId = g.id AND ct.deletedAt IS NULL) AS categoriesCount,
        |               (SELECT COUNT(*) FROM sets s
        |                 WHERE s.groupId = g.id AND s.deletedAt IS NULL) AS setsCount
        |          FROM workspace_groups g
        |         WHERE g.deletedAt IS NULL
        |         ORDER BY g.createdAt ASC, ABS(g.id) ASC
        |        
        """.trimMargin()
    // createFlow re-runs the query and emits a new list whenever a write invalidates any of the
    // four named tables. A change that touches only other tables, such as communicator_history,
    // emits nothing. The false asks for no transaction around the read.
    return createFlow(__db, false, arrayOf("cards", "categories", "sets", "workspace_groups"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The SELECT names its columns with aliases in a fixed order, so the indexes are
        // hard-coded from 0 to 7. Reordering the select list without changing these reads values
        // from the wrong columns.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfCreatedAt: Int = 2
        val _columnIndexOfLastOpenedAt: Int = 3
        val _columnIndexOfServerGroupId: Int = 4
        val _columnIndexOfCardsCount: Int = 5
        val _columnIndexOfCategoriesCount: Int = 6
        val _columnIndexOfSetsCount: Int = 7
        val _result: MutableList<GroupWithCounts> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupWithCounts
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastOpenedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastOpenedAt)) {
            _tmpLastOpenedAt = null
          } else {
            _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          }
          val _tmpServerGroupId: Int?
          if (_stmt.isNull(_columnIndexOfServerGroupId)) {
            _tmpServerGroupId = null
          } else {
            _tmpServerGroupId = _stmt.getLong(_columnIndexOfServerGroupId).toInt()
          }
          val _tmpCardsCount: Int
          // COUNT(*) always returns a number, 0 included, so the count columns are read without a
          // null check.
          _tmpCardsCount = _stmt.getLong(_columnIndexOfCardsCount).toInt()
          val _tmpCategoriesCount: Int
          _tmpCategoriesCount = _stmt.getLong(_columnIndexOfCategoriesCount).toInt()
          val _tmpSetsCount: Int
          _tmpSetsCount = _stmt.getLong(_columnIndexOfSetsCount).toInt()
          // serverGroupId is read from column 4 but passed last, following GroupWithCounts'
          // parameter order rather than the select order.
          _item =
              GroupWithCounts(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastOpenedAt,_tmpCardsCount,_tmpCategoriesCount,_tmpSetsCount,_tmpServerGroupId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    })
  }

  /**
   * Runs the same query as observeGroupsWithCounts once and returns a single snapshot. Both copies
   * of the SQL and of the index layout must be changed together.
   */
  public override suspend fun getGroupsWithCounts(): List<GroupWithCounts> {
    val _sql: String = """
        |
        |        SELECT g.id AS id,
        |               g.name AS name,
        |               g.createdAt AS createdAt,
        |               g.lastOpenedAt AS lastOpenedAt,
        |               g.serverGroupId AS serverGroupId,
        |               (SELECT COUNT(*) FROM cards c
        |                 WHERE c.groupId = g.id AND c.deletedAt IS NULL) AS cardsCount,
        |               (SELECT COUNT(*) FROM categories ct
        |                 WHERE ct.groupId = g.id AND ct.deletedAt IS NULL) AS categoriesCount,
        |               (SELECT COUNT(*) FROM sets s
        |                 WHERE s.groupId = g.id AND s.deletedAt IS NULL) AS setsCount
        |          FROM workspace_groups g
        |         WHERE g.deletedAt IS NULL
        |         ORDER BY g.createdAt ASC, ABS(g.id) ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfCreatedAt: Int = 2
        val _columnIndexOfLastOpenedAt: Int = 3
        val _columnIndexOfServerGroupId: Int = 4
        val _columnIndexOfCardsCount: Int = 5
        val _columnIndexOfCategoriesCount: Int = 6
        val _columnIndexOfSetsCount: Int = 7
        val _result: MutableList<GroupWithCounts> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupWithCounts
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastOpenedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastOpenedAt)) {
            _tmpLastOpenedAt = null
          } else {
            _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          }
          val _tmpServerGroupId: Int?
          if (_stmt.isNull(_columnIndexOfServerGroupId)) {
            _tmpServerGroupId = null
          } else {
            _tmpServerGroupId = _stmt.getLong(_columnIndexOfServerGroupId).toInt()
          }
          val _tmpCardsCount: Int
          _tmpCardsCount = _stmt.getLong(_columnIndexOfCardsCount).toInt()
          val _tmpCategoriesCount: Int
          _tmpCategoriesCount = _stmt.getLong(_columnIndexOfCategoriesCount).toInt()
          val _tmpSetsCount: Int
          _tmpSetsCount = _stmt.getLong(_columnIndexOfSetsCount).toInt()
          _item =
              GroupWithCounts(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastOpenedAt,_tmpCardsCount,_tmpCategoriesCount,_tmpSetsCount,_tmpServerGroupId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null both when no group has this id and when the group exists but its serverGroupId is
   * NULL, so a caller cannot tell the two cases apart from this value.
   */
  public override suspend fun getServerGroupId(groupId: Int): Int? {
    val _sql: String = "SELECT serverGroupId FROM workspace_groups WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByServerGroupId(serverGroupId: Int): GroupEntity? {
    // LIMIT 1 with no ORDER BY means that, if several rows share the server id, SQLite decides
    // which one comes back. Soft-deleted groups are not filtered out.
    val _sql: String = "SELECT * FROM workspace_groups WHERE serverGroupId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, serverGroupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfServerGroupId: Int = getColumnIndexOrThrow(_stmt, "serverGroupId")
        val _columnIndexOfAutoCreated: Int = getColumnIndexOrThrow(_stmt, "autoCreated")
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastOpenedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastOpenedAt)) {
            _tmpLastOpenedAt = null
          } else {
            _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpServerGroupId: Int?
          if (_stmt.isNull(_columnIndexOfServerGroupId)) {
            _tmpServerGroupId = null
          } else {
            _tmpServerGroupId = _stmt.getLong(_columnIndexOfServerGroupId).toInt()
          }
          val _tmpAutoCreated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAutoCreated).toInt()
          _tmpAutoCreated = _tmp != 0
          _result = GroupEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastOpenedAt,_tmpDeletedAt,_tmpServerGroupId,_tmpAutoCreated)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns live groups with no server link. The query has no ORDER BY, so callers must not rely
   * on the order of the list.
   */
  public override suspend fun getGroupsWithoutServerLink(): List<GroupEntity> {
    val _sql: String = "SELECT * FROM workspace_groups WHERE deletedAt IS NULL AND serverGroupId IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastOpenedAt: Int = getColumnIndexOrThrow(_stmt, "lastOpenedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfServerGroupId: Int = getColumnIndexOrThrow(_stmt, "serverGroupId")
        val _columnIndexOfAutoCreated: Int = getColumnIndexOrThrow(_stmt, "autoCreated")
        val _result: MutableList<GroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastOpenedAt: Long?
          if (_stmt.isNull(_columnIndexOfLastOpenedAt)) {
            _tmpLastOpenedAt = null
          } else {
            _tmpLastOpenedAt = _stmt.getLong(_columnIndexOfLastOpenedAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpServerGroupId: Int?
          if (_stmt.isNull(_columnIndexOfServerGroupId)) {
            _tmpServerGroupId = null
          } else {
            _tmpServerGroupId = _stmt.getLong(_columnIndexOfServerGroupId).toInt()
          }
          val _tmpAutoCreated: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAutoCreated).toInt()
          _tmpAutoCreated = _tmp != 0
          _item = GroupEntity(_tmpId,_tmpName,_tmpCreatedAt,_tmpLastOpenedAt,_tmpDeletedAt,_tmpServerGroupId,_tmpAutoCreated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Includes soft-deleted groups, because only serverGroupId is tested. Every row is kept, so two
   * groups linked to the same server id give that id twice.
   */
  public override suspend fun getLinkedServerGroupIds(): List<Int> {
    val _sql: String = "SELECT serverGroupId FROM workspace_groups WHERE serverGroupId IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item: Int
          // The IS NOT NULL filter guarantees a value here, so no isNull check is needed before
          // getLong.
          _item = _stmt.getLong(0).toInt()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the given timestamp, which getGroups uses for ordering. An id that matches no row
   * changes nothing and raises no error.
   */
  public override suspend fun markOpened(groupId: Int, timestamp: Long) {
    val _sql: String = "UPDATE workspace_groups SET lastOpenedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, groupId.toLong())
        // A single step runs the UPDATE. Its return value is ignored because the statement yields
        // no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the name column and leaves the other fields as stored, unlike update, which
   * rewrites every column.
   */
  public override suspend fun rename(groupId: Int, name: String) {
    val _sql: String = "UPDATE workspace_groups SET name = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindLong(_argIndex, groupId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft delete: the row stays, but every query here that tests deletedAt IS NULL stops returning
   * it. getById, minGroupId, getByServerGroupId and getLinkedServerGroupIds still see it.
   */
  public override suspend fun markDeleted(groupId: Int, timestamp: Long) {
    val _sql: String = "UPDATE workspace_groups SET deletedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, groupId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row outright, unlike markDeleted, so no method here can find the group afterwards.
   */
  public override suspend fun deleteById(groupId: Int) {
    val _sql: String = "DELETE FROM workspace_groups WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Passing null binds SQL NULL, which unlinks the group. getGroupsWithoutServerLink then returns
   * it again as long as it is not soft-deleted.
   */
  public override suspend fun setServerGroupId(groupId: Int, serverGroupId: Int?) {
    val _sql: String = "UPDATE workspace_groups SET serverGroupId = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (serverGroupId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, serverGroupId.toLong())
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, groupId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that this DAO needs no type converters, since every column maps directly to a text or
   * integer value.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
