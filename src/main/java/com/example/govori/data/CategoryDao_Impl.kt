/*
 * Implements category storage on the categories table: insert, delete and update adapters built
 * once in init and sharing one binder, hand-written UPDATE and DELETE statements for parent, group
 * and soft-delete changes, and one companion converter for every SELECT *. Writes run in a
 * writable transaction, one-shot reads on a read-only connection, and getAll and getDeleted are
 * flows that rerun after any change to categories. hardDelete runs the interface's default body
 * inside a single transaction.
 */
package com.example.govori.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * CategoryDao over the `categories` table; the interface's SQL already uses the schema's column
 * names.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class CategoryDao_Impl(
  __db: RoomDatabase,
) : CategoryDao {
  /**
   * Every statement, transaction and flow here runs on this database.
   */
  private val __db: RoomDatabase

  /**
   * Serves both insert and insertReturningId, so both replace an existing row with the same id.
   */
  private val __insertAdapterOfCategoryEntity: EntityInsertAdapter<CategoryEntity>

  private val __deleteAdapterOfCategoryEntity: EntityDeleteOrUpdateAdapter<CategoryEntity>

  private val __updateAdapterOfCategoryEntity: EntityDeleteOrUpdateAdapter<CategoryEntity>
  init {
    this.__db = __db
    // nullif(?, 0) lets SQLite assign the id of a new category built with the default id 0.
    this.__insertAdapterOfCategoryEntity = object : EntityInsertAdapter<CategoryEntity>() {
      // OR REPLACE: a category whose nonzero id already exists replaces that row, every column
      // taken from the entity. Example: inserting id 5 over a stored id 5 leaves one row 5 holding
      // the new values.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `categories` (`id`,`groupId`,`name`,`bgColor`,`bgClass`,`textColor`,`textClass`,`borderWidth`,`sortOrder`,`boost`,`parentId`,`backendId`,`createdAt`,`updatedAt`,`deletedAt`,`syncVersion`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Insert and update share __bindCategoryEntity, so parameters 1 to 16 mean the same in both
      // queries.
      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        __bindCategoryEntity(statement, entity)
      }
    }
    this.__deleteAdapterOfCategoryEntity = object : EntityDeleteOrUpdateAdapter<CategoryEntity>() {
      // Deletion matches on id alone; the other fields of the entity are ignored.
      protected override fun createQuery(): String = "DELETE FROM `categories` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
    this.__updateAdapterOfCategoryEntity = object : EntityDeleteOrUpdateAdapter<CategoryEntity>() {
      // The SET list rewrites id with its own value; OR ABORT makes a constraint failure throw and
      // undo this statement's changes.
      protected override fun createQuery(): String = "UPDATE OR ABORT `categories` SET `id` = ?,`groupId` = ?,`name` = ?,`bgColor` = ?,`bgClass` = ?,`textColor` = ?,`textClass` = ?,`borderWidth` = ?,`sortOrder` = ?,`boost` = ?,`parentId` = ?,`backendId` = ?,`createdAt` = ?,`updatedAt` = ?,`deletedAt` = ?,`syncVersion` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryEntity) {
        __bindCategoryEntity(statement, entity)
        // Parameter 17 is the WHERE id, bound after the 16 SET values, so the row is found by the
        // same id it is given.
        statement.bindLong(17, entity.id.toLong())
      }
    }
  }

  /**
   * Writes run in a writable transaction (false, true); reads use a read-only connection (true,
   * false).
   */
  public override suspend fun insert(category: CategoryEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfCategoryEntity.insert(_connection, category)
  }

  /**
   * Returns the id of the row inserted, including one that replaced an earlier row with the same
   * id.
   */
  public override suspend fun insertReturningId(category: CategoryEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCategoryEntity.insertAndReturnId(_connection, category)
    _result
  }

  /**
   * Removes only this row; children keep their parentId unless moveChildrenToRoot is called.
   */
  public override suspend fun delete(category: CategoryEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfCategoryEntity.handle(_connection, category)
  }

  /**
   * An entity whose id matches no row changes nothing and raises no error.
   */
  public override suspend fun update(category: CategoryEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfCategoryEntity.handle(_connection, category)
  }

  /**
   * All updates share one transaction, so if one aborts none of them remain.
   */
  public override suspend fun updateAll(categories: List<CategoryEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCategoryEntity.handleMultiple(_connection, categories)
  }

  /**
   * The default body's database calls join this one transaction, so they commit or roll back
   * together.
   */
  public override suspend fun hardDelete(category: CategoryEntity): Unit =
      performInTransactionSuspending(__db) {
    super@CategoryDao_Impl.hardDelete(category)
  }

  /**
   * No LIMIT: if several rows match, the first one SQLite yields is kept. Soft-deleted categories
   * match too.
   */
  public override suspend fun getByBackendId(groupId: Int, backendId: Int): CategoryEntity? {
    val _sql: String = "SELECT * FROM categories WHERE groupId = ? AND backendId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        _stmt.bindLong(2, backendId.toLong())
        __entityStatementConverter_CategoryEntity(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns soft-deleted categories too; null when the id is absent.
   */
  public override suspend fun getById(id: Int): CategoryEntity? {
    val _sql: String = "SELECT * FROM categories WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id.toLong())
        __entityStatementConverter_CategoryEntity(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No deletedAt filter, so soft-deleted categories are in this list as well; equal sortOrder
   * falls back to id, e.g. (sortOrder 1, id 8) before (1, 9) before (2, 3).
   */
  public override fun getAll(groupId: Int): Flow<List<CategoryEntity>> {
    val _sql: String = "SELECT * FROM categories WHERE groupId = ? ORDER BY sortOrder ASC, id ASC"
    return createFlow(__db, false, arrayOf("categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        __entityStatementConverter_CategoryEntity(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and order as getAll, read once.
   */
  public override suspend fun getAllList(groupId: Int): List<CategoryEntity> {
    val _sql: String = "SELECT * FROM categories WHERE groupId = ? ORDER BY sortOrder ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        __entityStatementConverter_CategoryEntity(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest deletion first only if the deletedAt strings sort by time; equal values have no
   * tiebreak.
   */
  public override fun getDeleted(groupId: Int): Flow<List<CategoryEntity>> {
    val _sql: String = "SELECT * FROM categories WHERE groupId = ? AND deletedAt IS NOT NULL ORDER BY deletedAt DESC"
    return createFlow(__db, false, arrayOf("categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        __entityStatementConverter_CategoryEntity(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only direct children move: with A over B over C, moveChildrenToRoot(A) makes B a root while C
   * stays under B.
   */
  public override suspend fun moveChildrenToRoot(categoryId: Int) {
    val _sql: String = "UPDATE categories SET parentId = NULL WHERE parentId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, categoryId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks only this row; its children and cards are not touched.
   */
  public override suspend fun markDeleted(categoryId: Int, deletedAt: String) {
    val _sql: String = "UPDATE categories SET deletedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, deletedAt)
        _stmt.bindLong(2, categoryId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears deletedAt; any parentId the row had is kept.
   */
  public override suspend fun restore(categoryId: Int) {
    val _sql: String = "UPDATE categories SET deletedAt = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, categoryId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every category of the group, soft-deleted ones included; parentId values are left as
   * they are.
   */
  public override suspend fun reassignGroup(fromGroupId: Int, toGroupId: Int) {
    val _sql: String = "UPDATE categories SET groupId = ? WHERE groupId = ?"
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

  /**
   * Removes every category of the group, soft-deleted ones included.
   */
  public override suspend fun deleteAllCategories(groupId: Int) {
    val _sql: String = "DELETE FROM categories WHERE groupId = ?"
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

  public companion object {
    /**
     * No type converters are needed: every column is a number or text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Binds the 16 columns 1..16 in the order of the insert and update queries.
     */
    private fun __bindCategoryEntity(statement: SQLiteStatement, entity: CategoryEntity) {
      // The id is bound as is; in the insert nullif turns 0 into NULL, while the update sets and
      // matches the raw id.
      statement.bindLong(1, entity.id.toLong())
      statement.bindLong(2, entity.groupId.toLong())
      statement.bindText(3, entity.name)
      // Nullable fields bind an explicit NULL, so a statement bound again for another entity
      // cannot keep an old value.
      val _tmpBgColor: String? = entity.bgColor
      if (_tmpBgColor == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpBgColor)
      }
      val _tmpBgClass: String? = entity.bgClass
      if (_tmpBgClass == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpBgClass)
      }
      val _tmpTextColor: String? = entity.textColor
      if (_tmpTextColor == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpTextColor)
      }
      val _tmpTextClass: String? = entity.textClass
      if (_tmpTextClass == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpTextClass)
      }
      // borderWidth, sortOrder and boost are non-null Ints bound as numbers.
      statement.bindLong(8, entity.borderWidth.toLong())
      statement.bindLong(9, entity.sortOrder.toLong())
      statement.bindLong(10, entity.boost.toLong())
      // A null parentId is stored as NULL, the same value moveChildrenToRoot writes.
      val _tmpParentId: Int? = entity.parentId
      if (_tmpParentId == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpParentId.toLong())
      }
      val _tmpBackendId: Int? = entity.backendId
      if (_tmpBackendId == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpBackendId.toLong())
      }
      val _tmpCreatedAt: String? = entity.createdAt
      if (_tmpCreatedAt == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpCreatedAt)
      }
      val _tmpUpdatedAt: String? = entity.updatedAt
      if (_tmpUpdatedAt == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpUpdatedAt)
      }
      val _tmpDeletedAt: String? = entity.deletedAt
      if (_tmpDeletedAt == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpDeletedAt)
      }
      statement.bindLong(16, entity.syncVersion.toLong())
    }

    /**
     * Reads every remaining row of a `SELECT *` over `categories` into CategoryEntity, columns
     * found by name.
     */
    internal fun __entityStatementConverter_CategoryEntity(_stmt: SQLiteStatement): MutableList<CategoryEntity> {
      // Indexes are found once by column name, so column order in the table does not matter; a
      // missing column throws.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfBgColor: Int = getColumnIndexOrThrow(_stmt, "bgColor")
      val _columnIndexOfBgClass: Int = getColumnIndexOrThrow(_stmt, "bgClass")
      val _columnIndexOfTextColor: Int = getColumnIndexOrThrow(_stmt, "textColor")
      val _columnIndexOfTextClass: Int = getColumnIndexOrThrow(_stmt, "textClass")
      val _columnIndexOfBorderWidth: Int = getColumnIndexOrThrow(_stmt, "borderWidth")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _columnIndexOfBoost: Int = getColumnIndexOrThrow(_stmt, "boost")
      val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
      val _columnIndexOfBackendId: Int = getColumnIndexOrThrow(_stmt, "backendId")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
      val _columnIndexOfSyncVersion: Int = getColumnIndexOrThrow(_stmt, "syncVersion")
      val _result: MutableList<CategoryEntity> = mutableListOf()
      // An empty result gives an empty list.
      while (_stmt.step()) {
        val _item: CategoryEntity
        val _tmpId: Int
        // INTEGER columns are read as Long and narrowed with toInt().
        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
        val _tmpGroupId: Int
        _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpBgColor: String?
        if (_stmt.isNull(_columnIndexOfBgColor)) {
          _tmpBgColor = null
        } else {
          _tmpBgColor = _stmt.getText(_columnIndexOfBgColor)
        }
        val _tmpBgClass: String?
        if (_stmt.isNull(_columnIndexOfBgClass)) {
          _tmpBgClass = null
        } else {
          _tmpBgClass = _stmt.getText(_columnIndexOfBgClass)
        }
        val _tmpTextColor: String?
        if (_stmt.isNull(_columnIndexOfTextColor)) {
          _tmpTextColor = null
        } else {
          _tmpTextColor = _stmt.getText(_columnIndexOfTextColor)
        }
        val _tmpTextClass: String?
        if (_stmt.isNull(_columnIndexOfTextClass)) {
          _tmpTextClass = null
        } else {
          _tmpTextClass = _stmt.getText(_columnIndexOfTextClass)
        }
        val _tmpBorderWidth: Int
        _tmpBorderWidth = _stmt.getLong(_columnIndexOfBorderWidth).toInt()
        val _tmpSortOrder: Int
        _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
        val _tmpBoost: Int
        _tmpBoost = _stmt.getLong(_columnIndexOfBoost).toInt()
        // parentId and backendId turn NULL into null rather than 0.
        val _tmpParentId: Int?
        if (_stmt.isNull(_columnIndexOfParentId)) {
          _tmpParentId = null
        } else {
          _tmpParentId = _stmt.getLong(_columnIndexOfParentId).toInt()
        }
        val _tmpBackendId: Int?
        if (_stmt.isNull(_columnIndexOfBackendId)) {
          _tmpBackendId = null
        } else {
          _tmpBackendId = _stmt.getLong(_columnIndexOfBackendId).toInt()
        }
        val _tmpCreatedAt: String?
        if (_stmt.isNull(_columnIndexOfCreatedAt)) {
          _tmpCreatedAt = null
        } else {
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
        }
        val _tmpUpdatedAt: String?
        if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
          _tmpUpdatedAt = null
        } else {
          _tmpUpdatedAt = _stmt.getText(_columnIndexOfUpdatedAt)
        }
        val _tmpDeletedAt: String?
        if (_stmt.isNull(_columnIndexOfDeletedAt)) {
          _tmpDeletedAt = null
        } else {
          _tmpDeletedAt = _stmt.getText(_columnIndexOfDeletedAt)
        }
        val _tmpSyncVersion: Int
        _tmpSyncVersion = _stmt.getLong(_columnIndexOfSyncVersion).toInt()
        // Positional arguments must follow CategoryEntity's constructor order.
        _item = CategoryEntity(_tmpId,_tmpGroupId,_tmpName,_tmpBgColor,_tmpBgClass,_tmpTextColor,_tmpTextClass,_tmpBorderWidth,_tmpSortOrder,_tmpBoost,_tmpParentId,_tmpBackendId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpSyncVersion)
        _result.add(_item)
      }
      return _result
    }
  }
}
