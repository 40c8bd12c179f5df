/*
 * Maps CardEntity objects to and from rows of the `cards` table through prepared SQLite statements
 * run on the RoomDatabase passed to the constructor. Writes go through performSuspending as
 * non-read-only, transactional calls. They use either the three entity adapters built in init or
 * single UPDATE and DELETE statements keyed by card id or group id. Plain reads run read-only and
 * outside a transaction. Every `SELECT *` result, whether a one-time list or a Flow from
 * observeCardsOfGroup, is turned into entities by the companion's converter. Each statement is
 * closed in a finally block, so a failing bind or step still releases it.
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

/**
 * CardDao over the `cards` table. The interface's SQL names snake_case columns (group_id,
 * prd_sorted_order …) that the schema in AppDatabase_Impl spells in camelCase (groupId,
 * sortOrder …); the queries here use the schema's names.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class CardDao_Impl(
  __db: RoomDatabase,
) : CardDao {
  /**
   * The database every statement, transaction and flow in this class runs on. It is set once in
   * init and shared by all methods.
   */
  private val __db: RoomDatabase

  /**
   * Plain insert adapter behind insertCard. Its SQL and conflict handling live in
   * CardInsertAdapter.
   */
  private val __insertAdapterOfCardEntity: EntityInsertAdapter<CardEntity>

  /**
   * OR IGNORE adapter, used only by insertCardReturningId.
   */
  private val __insertAdapterOfCardEntity_1: EntityInsertAdapter<CardEntity>

  /**
   * Whole-entity update adapter behind updateCard.
   */
  private val __updateAdapterOfCardEntity: EntityDeleteOrUpdateAdapter<CardEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCardEntity = CardInsertAdapter()
    // Same columns and bindings as CardInsertAdapter, but a conflicting row is skipped and
    // insertAndReturnId gives -1 instead of replacing it.
    this.__insertAdapterOfCardEntity_1 = object : EntityInsertAdapter<CardEntity>() {
      // An entity id of 0 is bound into nullif(?, 0) and becomes NULL, so the table assigns the
      // id. A nonzero id is inserted as given. The placeholder order matches the column list and
      // the bind indices 1 to 23 below, so a column added here needs its bind index shifted to
      // match.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `cards` (`id`,`groupId`,`name`,`eventLink`,`bgColor`,`bgClass`,`textColor`,`textClass`,`borderWidth`,`imagePath`,`thumbPath`,`audioPath`,`categoryId`,`usageCount`,`lastUsedAt`,`sortOrder`,`boost`,`backendId`,`unavailableNow`,`createdAt`,`updatedAt`,`deletedAt`,`syncVersion`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CardEntity) {
        statement.bindLong(1, entity.id.toLong())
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
        val _tmpCategoryId: Int? = entity.categoryId
        if (_tmpCategoryId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpCategoryId.toLong())
        }
        statement.bindLong(14, entity.usageCount.toLong())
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
        // true is stored as 1 and false as 0.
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
        statement.bindLong(23, entity.syncVersion.toLong())
      }
    }
    this.__updateAdapterOfCardEntity = CardUpdateAdapter()
  }

  /**
   * Runs the insert in a write transaction. Any id SQLite assigns is dropped, so callers that need
   * it use insertCardReturningId.
   */
  public override suspend fun insertCard(card: CardEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfCardEntity.insert(_connection, card)
  }

  /**
   * Returns the new row id. For example, an entity inserted with id 0 comes back with the id
   * SQLite chose, which the tests narrow to Int for later lookups.
   */
  public override suspend fun insertCardReturningId(card: CardEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCardEntity_1.insertAndReturnId(_connection, card)
    _result
  }

  /**
   * Hands the whole entity to CardUpdateAdapter inside a write transaction. The tests read the
   * card with getCardById, copy it with one field changed and pass it back, so every column is
   * written from the entity.
   */
  public override suspend fun updateCard(card: CardEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfCardEntity.handle(_connection, card)
  }

  /**
   * Board view: trashed rows and cards with unavailableNow set are left out, and COALESCE counts a
   * NULL flag as available. Most-used cards come first, and ties put the higher id first. Usage
   * counts 5, 2, 2 on ids 3, 1, 2 come out as ids 3, 2, 1.
   */
  public override fun getAllCards(groupId: Int): Flow<List<CardEntity>> =
      observeCardsOfGroup("SELECT * FROM cards WHERE groupId = ? AND deletedAt IS NULL AND COALESCE(unavailableNow, 0) = 0 ORDER BY usageCount DESC, id DESC", groupId)

  /**
   * One-shot read with the same filter and order as getAllCards, run read-only outside a
   * transaction.
   */
  public override suspend fun getAllCardsList(groupId: Int): List<CardEntity> {
    val _sql: String = "SELECT * FROM cards WHERE groupId = ? AND deletedAt IS NULL AND COALESCE(unavailableNow, 0) = 0 ORDER BY usageCount DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        __entityStatementConverter_CardEntity(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps unavailable cards but still drops trashed ones. Rows are ordered by sortOrder, then id,
   * both ascending.
   */
  public override fun getAllLiveCards(groupId: Int): Flow<List<CardEntity>> =
      observeCardsOfGroup("SELECT * FROM cards WHERE groupId = ? AND deletedAt IS NULL ORDER BY sortOrder ASC, id ASC", groupId)

  /**
   * Returns every row of every group, trashed and unavailable ones included. Rows are ordered by
   * groupId, then id.
   */
  public override suspend fun getAllCardsAcrossGroups(): List<CardEntity> {
    val _sql: String = "SELECT * FROM cards ORDER BY groupId, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __entityStatementConverter_CardEntity(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same filter as getAllCards, but least-used first. Ties still put the higher id first.
   */
  public override fun getAllCardsDesc(groupId: Int): Flow<List<CardEntity>> =
      observeCardsOfGroup("SELECT * FROM cards WHERE groupId = ? AND deletedAt IS NULL AND COALESCE(unavailableNow, 0) = 0 ORDER BY usageCount ASC, id DESC", groupId)

  /**
   * Trash view: only rows with deletedAt set. deletedAt is text, so "newest first" is a string
   * comparison, which matches numeric order only when the stamps have equal length. Ties fall back
   * to the higher id.
   */
  public override fun getDeletedCards(groupId: Int): Flow<List<CardEntity>> =
      observeCardsOfGroup("SELECT * FROM cards WHERE groupId = ? AND deletedAt IS NOT NULL ORDER BY deletedAt DESC, id DESC", groupId)

  /**
   * Looks the card up by id with no deletedAt or unavailableNow filter, so trashed and unavailable
   * cards are found too. firstOrNull gives null for an unknown id.
   */
  public override suspend fun getCardById(id: Int): CardEntity? {
    val _sql: String = "SELECT * FROM cards WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id.toLong())
        __entityStatementConverter_CardEntity(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches within one group only. LIMIT 1 returns the first row SQLite yields if several cards
   * share the backendId.
   */
  public override suspend fun getByBackendId(groupId: Int, backendId: Int): CardEntity? {
    val _sql: String = "SELECT * FROM cards WHERE groupId = ? AND backendId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        _stmt.bindLong(2, backendId.toLong())
        __entityStatementConverter_CardEntity(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * sortOrder ascending with no tie-breaker, so cards with equal sortOrder come back in whatever
   * order SQLite produces.
   */
  public override fun getCardsByCustomOrder(groupId: Int): Flow<List<CardEntity>> =
      observeCardsOfGroup("SELECT * FROM cards WHERE groupId = ? AND deletedAt IS NULL AND COALESCE(unavailableNow, 0) = 0 ORDER BY sortOrder ASC", groupId)

  /**
   * Reverse of getCardsByCustomOrder, under the same filter and with no tie-breaker.
   */
  public override fun getCardsByCustomOrderDesc(groupId: Int): Flow<List<CardEntity>> =
      observeCardsOfGroup("SELECT * FROM cards WHERE groupId = ? AND deletedAt IS NULL AND COALESCE(unavailableNow, 0) = 0 ORDER BY sortOrder DESC", groupId)

  /**
   * lastUsedAt ascending. SQLite sorts NULLs first in ascending order, so cards never used lead
   * the list.
   */
  public override fun getCardsByLastUsed(groupId: Int): Flow<List<CardEntity>> =
      observeCardsOfGroup("SELECT * FROM cards WHERE groupId = ? AND deletedAt IS NULL AND COALESCE(unavailableNow, 0) = 0 ORDER BY lastUsedAt ASC", groupId)

  /**
   * Sorts lastUsedAt descending: the most recently used card comes first and never-used cards
   * (NULL) come last.
   */
  public override fun getCardsByLastUsedAsc(groupId: Int): Flow<List<CardEntity>> =
      observeCardsOfGroup("SELECT * FROM cards WHERE groupId = ? AND deletedAt IS NULL AND COALESCE(unavailableNow, 0) = 0 ORDER BY lastUsedAt DESC", groupId)

  /**
   * Most-used first, with no tie-breaker.
   */
  public override fun getCardsByUsageCount(groupId: Int): Flow<List<CardEntity>> =
      observeCardsOfGroup("SELECT * FROM cards WHERE groupId = ? AND deletedAt IS NULL AND COALESCE(unavailableNow, 0) = 0 ORDER BY usageCount DESC", groupId)

  /**
   * Least-used first, with no tie-breaker.
   */
  public override fun getCardsByUsageCountAsc(groupId: Int): Flow<List<CardEntity>> =
      observeCardsOfGroup("SELECT * FROM cards WHERE groupId = ? AND deletedAt IS NULL AND COALESCE(unavailableNow, 0) = 0 ORDER BY usageCount ASC", groupId)

  /**
   * Adds 1 to usageCount and overwrites lastUsedAt with the given timestamp without comparing.
   * Calls with 100 and then 200 raise the count by 2 and leave lastUsedAt at 200. An unknown
   * cardId updates no row and raises no error.
   */
  public override suspend fun incrementUsage(cardId: Int, timestamp: Long) {
    val _sql: String = "UPDATE cards SET usageCount = usageCount + 1, lastUsedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, timestamp)
        _stmt.bindLong(2, cardId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row itself, unlike markDeleted. The test shows the card's set links go with it.
   */
  public override suspend fun deleteCardById(cardId: Int) {
    val _sql: String = "DELETE FROM cards WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, cardId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of the group, trashed ones included.
   */
  public override suspend fun deleteAllCards(groupId: Int) {
    val _sql: String = "DELETE FROM cards WHERE groupId = ?"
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

  /**
   * This and updateCardThumb each change one path column by id. They touch no other column,
   * updatedAt included.
   */
  public override suspend fun updateCardImage(cardId: Int, imagePath: String) {
    val _sql: String = "UPDATE cards SET imagePath = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, imagePath)
        _stmt.bindLong(2, cardId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateCardThumb(cardId: Int, thumbPath: String) {
    val _sql: String = "UPDATE cards SET thumbPath = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, thumbPath)
        _stmt.bindLong(2, cardId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft delete: the row stays but drops out of every per-group query that checks deletedAt IS
   * NULL, and it shows up in getDeletedCards. restore undoes it.
   */
  public override suspend fun markDeleted(cardId: Int, deletedAt: String) {
    val _sql: String = "UPDATE cards SET deletedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, deletedAt)
        _stmt.bindLong(2, cardId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears deletedAt only. Usage, order and availability stay as they were before the card was
   * trashed.
   */
  public override suspend fun restore(cardId: Int) {
    val _sql: String = "UPDATE cards SET deletedAt = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, cardId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every card of one group, trashed ones included, to another group in one statement.
   * Nothing checks that the target group exists.
   */
  public override suspend fun reassignGroup(fromGroupId: Int, toGroupId: Int) {
    val _sql: String = "UPDATE cards SET groupId = ? WHERE groupId = ?"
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
   * Writes the given syncVersion as is. Nothing compares it with the stored value, so a lower
   * number replaces a higher one.
   */
  public override suspend fun raiseSyncVersion(cardId: Int, syncVersion: Int) {
    val _sql: String = "UPDATE cards SET syncVersion = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, syncVersion.toLong())
        _stmt.bindLong(2, cardId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the timestamp as the card's sortOrder. With other orders of 5 and 10, stamping a card
   * with the current time in milliseconds makes it the group's maximum, so it sorts last in
   * ascending custom order.
   */
  public override suspend fun updateSortOrderByTimestamp(cardId: Int, timestamp: Long) {
    val _sql: String = "UPDATE cards SET sortOrder = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, timestamp)
        _stmt.bindLong(2, cardId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Global availability flag, stored as 1 or 0. It is separate from a card's per-set availability.
   */
  public override suspend fun updateUnavailableNow(cardId: Int, unavailable: Boolean) {
    val _sql: String = "UPDATE cards SET unavailableNow = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _tmp: Int = if (unavailable) 1 else 0
        _stmt.bindLong(1, _tmp.toLong())
        _stmt.bindLong(2, cardId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both bounds cover all rows of the group, trashed and unavailable ones included, and read the
   * stored value as a full Long. An empty group yields null.
   */
  public override suspend fun getMinSortOrder(groupId: Int): Long? =
      readNullableLong("SELECT MIN(sortOrder) FROM cards WHERE groupId = ?", groupId)

  public override suspend fun getMaxSortOrder(groupId: Int): Long? =
      readNullableLong("SELECT MAX(sortOrder) FROM cards WHERE groupId = ?", groupId)

  /**
   * One bound group id; the flow re-runs on every write to `cards`.
   */
  private fun observeCardsOfGroup(_sql: String, groupId: Int): Flow<List<CardEntity>> =
      createFlow(__db, false, arrayOf("cards")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindLong(1, groupId.toLong())
      __entityStatementConverter_CardEntity(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /**
   * MIN or MAX without GROUP BY returns one row, holding NULL when no row matches. The isNull
   * check turns that NULL into null rather than 0.
   */
  private suspend fun readNullableLong(_sql: String, groupId: Int): Long? =
      performSuspending(__db, true, false) { _connection ->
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

  public companion object {
    /**
     * No type converters are needed: every column is text or an integer, and booleans are stored
     * as integers.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Reads every remaining row of a `SELECT *` over `cards` into CardEntity, columns found by
     * name.
     */
    internal fun __entityStatementConverter_CardEntity(_stmt: SQLiteStatement): MutableList<CardEntity> {
      // Column indices are resolved once, by name, before the row loop. A result without any one
      // of these columns throws instead of reading the wrong column.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfEventLink: Int = getColumnIndexOrThrow(_stmt, "eventLink")
      val _columnIndexOfBgColor: Int = getColumnIndexOrThrow(_stmt, "bgColor")
      val _columnIndexOfBgClass: Int = getColumnIndexOrThrow(_stmt, "bgClass")
      val _columnIndexOfTextColor: Int = getColumnIndexOrThrow(_stmt, "textColor")
      val _columnIndexOfTextClass: Int = getColumnIndexOrThrow(_stmt, "textClass")
      val _columnIndexOfBorderWidth: Int = getColumnIndexOrThrow(_stmt, "borderWidth")
      val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
      val _columnIndexOfThumbPath: Int = getColumnIndexOrThrow(_stmt, "thumbPath")
      val _columnIndexOfAudioPath: Int = getColumnIndexOrThrow(_stmt, "audioPath")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
      val _columnIndexOfUsageCount: Int = getColumnIndexOrThrow(_stmt, "usageCount")
      val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _columnIndexOfBoost: Int = getColumnIndexOrThrow(_stmt, "boost")
      val _columnIndexOfBackendId: Int = getColumnIndexOrThrow(_stmt, "backendId")
      val _columnIndexOfUnavailableNow: Int = getColumnIndexOrThrow(_stmt, "unavailableNow")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
      val _columnIndexOfSyncVersion: Int = getColumnIndexOrThrow(_stmt, "syncVersion")
      val _result: MutableList<CardEntity> = mutableListOf()
      // Each step advances one row, and the loop ends when step returns false. An empty result
      // therefore yields an empty list.
      while (_stmt.step()) {
        val _item: CardEntity
        val _tmpId: Int
        _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
        val _tmpGroupId: Int
        _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpEventLink: String?
        if (_stmt.isNull(_columnIndexOfEventLink)) {
          _tmpEventLink = null
        } else {
          _tmpEventLink = _stmt.getText(_columnIndexOfEventLink)
        }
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
        val _tmpImagePath: String?
        if (_stmt.isNull(_columnIndexOfImagePath)) {
          _tmpImagePath = null
        } else {
          _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
        }
        val _tmpThumbPath: String?
        if (_stmt.isNull(_columnIndexOfThumbPath)) {
          _tmpThumbPath = null
        } else {
          _tmpThumbPath = _stmt.getText(_columnIndexOfThumbPath)
        }
        val _tmpAudioPath: String?
        if (_stmt.isNull(_columnIndexOfAudioPath)) {
          _tmpAudioPath = null
        } else {
          _tmpAudioPath = _stmt.getText(_columnIndexOfAudioPath)
        }
        val _tmpCategoryId: Int?
        if (_stmt.isNull(_columnIndexOfCategoryId)) {
          _tmpCategoryId = null
        } else {
          _tmpCategoryId = _stmt.getLong(_columnIndexOfCategoryId).toInt()
        }
        val _tmpUsageCount: Int
        _tmpUsageCount = _stmt.getLong(_columnIndexOfUsageCount).toInt()
        val _tmpLastUsedAt: Long?
        if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
          _tmpLastUsedAt = null
        } else {
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
        }
        val _tmpSortOrder: Int
        _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
        val _tmpBoost: Int
        _tmpBoost = _stmt.getLong(_columnIndexOfBoost).toInt()
        val _tmpBackendId: Int?
        if (_stmt.isNull(_columnIndexOfBackendId)) {
          _tmpBackendId = null
        } else {
          _tmpBackendId = _stmt.getLong(_columnIndexOfBackendId).toInt()
        }
        val _tmpUnavailableNow: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfUnavailableNow).toInt()
        // Any nonzero stored value counts as true.
        _tmpUnavailableNow = _tmp != 0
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
        // The arguments are positional, so their order must follow CardEntity's constructor
        // parameters.
        _item = CardEntity(_tmpId,_tmpGroupId,_tmpName,_tmpEventLink,_tmpBgColor,_tmpBgClass,_tmpTextColor,_tmpTextClass,_tmpBorderWidth,_tmpImagePath,_tmpThumbPath,_tmpAudioPath,_tmpCategoryId,_tmpUsageCount,_tmpLastUsedAt,_tmpSortOrder,_tmpBoost,_tmpBackendId,_tmpUnavailableNow,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpSyncVersion)
        _result.add(_item)
      }
      return _result
    }
  }
}
