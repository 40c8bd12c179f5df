/*
 * Reads and writes the sets of a group, and their links to cards and categories, through Room's
 * SQLite connection. Whole-entity writes use adapters built once in init. The insert and update
 * adapters for sets bind their 14 shared columns through one helper. Every other method prepares a
 * statement, binds its arguments, steps it and closes it in finally. One-shot reads run through
 * performSuspending. Flow methods use createFlow and re-run their query whenever a listed table
 * changes. A set goes to the trash when its deletedAt is set, and most reads skip such sets. The
 * multi-step methods run the interface's own bodies inside one transaction.
 */
package com.example.govori.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * SetDao over `sets`, `set_card_cross_ref` and `set_category_cross_ref`. The interface's SQL was
 * written for older columns; the queries here use the schema's names: officialGroupId is groupId,
 * isDeleted = 0 / 1 is deletedAt IS NULL / IS NOT NULL, isUnavailable is unavailableInSet,
 * useCount is usageCount, localSyncVersion is syncVersion and displayOrder is sortOrder. The cross
 * references have no group or parent column: the group is reached through `sets`, and a card's
 * parent is its categoryId, a category's parent its parentId.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class SetDao_Impl(
  __db: RoomDatabase,
) : SetDao {
  /**
   * The Room database that every adapter, query and Flow in this class runs against.
   */
  private val __db: RoomDatabase

  /**
   * Inserts one set and returns its row id. It shares the bind helper with the update adapter.
   */
  private val __insertAdapterOfSetEntity: EntityInsertAdapter<SetEntity>

  /**
   * Inserts one set-card link with all eleven of its columns.
   */
  private val __insertAdapterOfSetCardCrossRef: EntityInsertAdapter<SetCardCrossRef>

  /**
   * Inserts one set-category link with all eight of its columns.
   */
  private val __insertAdapterOfSetCategoryCrossRef: EntityInsertAdapter<SetCategoryCrossRef>

  /**
   * Deletes a set by id alone, ignoring every other field of the entity passed in.
   */
  private val __deleteAdapterOfSetEntity: EntityDeleteOrUpdateAdapter<SetEntity>

  /**
   * Deletes the one link that matches both setId and cardId.
   */
  private val __deleteAdapterOfSetCardCrossRef: EntityDeleteOrUpdateAdapter<SetCardCrossRef>

  /**
   * Deletes the one link that matches both setId and categoryId.
   */
  private val __deleteAdapterOfSetCategoryCrossRef: EntityDeleteOrUpdateAdapter<SetCategoryCrossRef>

  /**
   * Overwrites every column of the set whose id equals the entity's id.
   */
  private val __updateAdapterOfSetEntity: EntityDeleteOrUpdateAdapter<SetEntity>
  init {
    // Assigned first, because the adapters below and every method read it.
    this.__db = __db
    // Plain @Insert: a conflicting row aborts. nullif(?, 0) lets SQLite assign a new set's id.
    this.__insertAdapterOfSetEntity = object : EntityInsertAdapter<SetEntity>() {
      // The column order here must match positions 1 to 14 in __bindSetEntity.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `sets` (`id`,`groupId`,`name`,`sortOrder`,`backendId`,`showCategoriesOnMainScreen`,`showDisabledCards`,`showDisabledCardsOverride`,`enableSwipesOnMain`,`clickCardBehavior`,`createdAt`,`updatedAt`,`deletedAt`,`syncVersion`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SetEntity) {
        __bindSetEntity(statement, entity)
      }
    }
    // The composite key (setId, cardId) allows one link per pair; a second insert aborts.
    this.__insertAdapterOfSetCardCrossRef = object : EntityInsertAdapter<SetCardCrossRef>() {
      // Placeholders 1 to 11 follow this column list, and the bind below must keep the same order.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `set_card_cross_ref` (`setId`,`cardId`,`unavailableInSet`,`sortOrder`,`boost`,`usageCount`,`lastUsedAt`,`createdAt`,`updatedAt`,`deletedAt`,`syncVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SetCardCrossRef) {
        statement.bindLong(1, entity.setId.toLong())
        statement.bindLong(2, entity.cardId.toLong())
        // unavailableInSet is stored as 1 or 0, and the converter reads any nonzero value back as
        // true.
        val _tmp: Int = if (entity.unavailableInSet) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        // A null sortOrder is stored as NULL rather than 0, so a link without an order stays
        // distinct from position 0.
        val _tmpSortOrder: Int? = entity.sortOrder
        if (_tmpSortOrder == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpSortOrder.toLong())
        }
        statement.bindLong(5, entity.boost.toLong())
        statement.bindLong(6, entity.usageCount.toLong())
        val _tmpLastUsedAt: Long? = entity.lastUsedAt
        if (_tmpLastUsedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpLastUsedAt)
        }
        // A link's timestamps are TEXT columns, and each of them may be NULL.
        val _tmpCreatedAt: String? = entity.createdAt
        if (_tmpCreatedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpCreatedAt)
        }
        val _tmpUpdatedAt: String? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpUpdatedAt)
        }
        val _tmpDeletedAt: String? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpDeletedAt)
        }
        statement.bindLong(11, entity.syncVersion.toLong())
      }
    }
    // No id is generated here. The row is known by its setId and categoryId, the same pair the
    // delete adapter matches on.
    this.__insertAdapterOfSetCategoryCrossRef = object : EntityInsertAdapter<SetCategoryCrossRef>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `set_category_cross_ref` (`setId`,`categoryId`,`sortOrder`,`boost`,`createdAt`,`updatedAt`,`deletedAt`,`syncVersion`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SetCategoryCrossRef) {
        statement.bindLong(1, entity.setId.toLong())
        statement.bindLong(2, entity.categoryId.toLong())
        val _tmpSortOrder: Int? = entity.sortOrder
        if (_tmpSortOrder == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpSortOrder.toLong())
        }
        statement.bindLong(4, entity.boost.toLong())
        val _tmpCreatedAt: String? = entity.createdAt
        if (_tmpCreatedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCreatedAt)
        }
        val _tmpUpdatedAt: String? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpUpdatedAt)
        }
        val _tmpDeletedAt: String? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpDeletedAt)
        }
        statement.bindLong(8, entity.syncVersion.toLong())
      }
    }
    this.__deleteAdapterOfSetEntity = object : EntityDeleteOrUpdateAdapter<SetEntity>() {
      // Removes the row outright. markDeleted is the other path, which only sets deletedAt.
      protected override fun createQuery(): String = "DELETE FROM `sets` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SetEntity) {
        statement.bindLong(1, entity.id.toLong())
      }
    }
    this.__deleteAdapterOfSetCardCrossRef = object : EntityDeleteOrUpdateAdapter<SetCardCrossRef>() {
      // Both key columns are bound, so only this one link is removed and the card row stays.
      protected override fun createQuery(): String = "DELETE FROM `set_card_cross_ref` WHERE `setId` = ? AND `cardId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SetCardCrossRef) {
        statement.bindLong(1, entity.setId.toLong())
        statement.bindLong(2, entity.cardId.toLong())
      }
    }
    this.__deleteAdapterOfSetCategoryCrossRef = object :
        EntityDeleteOrUpdateAdapter<SetCategoryCrossRef>() {
      protected override fun createQuery(): String = "DELETE FROM `set_category_cross_ref` WHERE `setId` = ? AND `categoryId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SetCategoryCrossRef) {
        statement.bindLong(1, entity.setId.toLong())
        statement.bindLong(2, entity.categoryId.toLong())
      }
    }
    this.__updateAdapterOfSetEntity = object : EntityDeleteOrUpdateAdapter<SetEntity>() {
      // The SET list writes the id back to itself through placeholders 1 to 14, and the WHERE id
      // is placeholder 15.
      protected override fun createQuery(): String = "UPDATE OR ABORT `sets` SET `id` = ?,`groupId` = ?,`name` = ?,`sortOrder` = ?,`backendId` = ?,`showCategoriesOnMainScreen` = ?,`showDisabledCards` = ?,`showDisabledCardsOverride` = ?,`enableSwipesOnMain` = ?,`clickCardBehavior` = ?,`createdAt` = ?,`updatedAt` = ?,`deletedAt` = ?,`syncVersion` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SetEntity) {
        // Fills positions 1 to 14 exactly as the insert does, because both queries go through this
        // one helper.
        __bindSetEntity(statement, entity)
        // Binds the WHERE key. An entity whose id has no row updates nothing and raises no error.
        statement.bindLong(15, entity.id.toLong())
      }
    }
  }

  /**
   * Runs in a write transaction. An entity built with id 0 gets a new id through nullif, and that
   * id is returned.
   */
  public override suspend fun insert(`set`: SetEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfSetEntity.insertAndReturnId(_connection, `set`)
    _result
  }

  /**
   * Calls insert rather than insertAndReturnId, so nothing is returned. A second link for the same
   * (setId, cardId) aborts with an exception.
   */
  public override suspend fun insertSetCardCrossRef(setCardCrossRef: SetCardCrossRef): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSetCardCrossRef.insert(_connection, setCardCrossRef)
  }

  public override suspend
      fun insertSetCategoryCrossRef(setCategoryCrossRef: SetCategoryCrossRef): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSetCategoryCrossRef.insert(_connection, setCategoryCrossRef)
  }

  /**
   * The row count from handle is discarded, so an unknown id is a silent no-op.
   */
  public override suspend fun delete(`set`: SetEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfSetEntity.handle(_connection, `set`)
  }

  /**
   * Only setId and cardId of the argument are used; its other fields do not matter.
   */
  public override suspend fun deleteSetCardCrossRef(setCardCrossRef: SetCardCrossRef): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfSetCardCrossRef.handle(_connection, setCardCrossRef)
  }

  public override suspend
      fun deleteSetCategoryCrossRef(setCategoryCrossRef: SetCategoryCrossRef): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfSetCategoryCrossRef.handle(_connection, setCategoryCrossRef)
  }

  /**
   * Writes the whole row, including deletedAt and syncVersion, so a stale copy of the set
   * overwrites newer values in those columns.
   */
  public override suspend fun update(`set`: SetEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfSetEntity.handle(_connection, `set`)
  }

  /**
   * Every set is written inside the one write transaction, so if a statement fails, none of the
   * rows are changed.
   */
  public override suspend fun updateAll(sets: List<SetEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfSetEntity.handleMultiple(_connection, sets)
  }

  /**
   * The body is the interface's default method. Running it in performInTransactionSuspending makes
   * all the DAO calls it makes commit or roll back as one unit.
   */
  public override suspend fun updateSetCategories(setId: Int, categoryIds: List<Int>): Unit =
      performInTransactionSuspending(__db) {
    super@SetDao_Impl.updateSetCategories(setId, categoryIds)
  }

  /**
   * Same transaction wrapper as updateSetCategories, applied to the interface body for cards.
   */
  public override suspend fun updateSetCards(setId: Int, cardIds: List<Int>): Unit =
      performInTransactionSuspending(__db) {
    super@SetDao_Impl.updateSetCards(setId, cardIds)
  }

  /**
   * Here the argument is one card with many sets. The interface body's writes still share one
   * transaction.
   */
  public override suspend fun updateCardSets(cardId: Int, setIds: List<Int>): Unit =
      performInTransactionSuspending(__db) {
    super@SetDao_Impl.updateCardSets(cardId, setIds)
  }

  /**
   * The interface body runs inside one transaction, so a failure part way leaves no partial link.
   */
  public override suspend fun addCardToSetAsUnavailable(setId: Int, cardId: Int): Unit =
      performInTransactionSuspending(__db) {
    super@SetDao_Impl.addCardToSetAsUnavailable(setId, cardId)
  }

  /**
   * The interface body gets all three arguments unchanged, and all of its writes share one
   * transaction.
   */
  public override suspend fun syncCardToSetsWithAvailability(
    cardId: Int,
    setIds: List<Int>,
    unavailableSetIds: List<Int>,
  ): Unit = performInTransactionSuspending(__db) {
    super@SetDao_Impl.syncCardToSetsWithAvailability(cardId, setIds, unavailableSetIds)
  }

  /**
   * Emits the group's sets that are not in the trash, and emits again each time the sets table
   * changes. Changes to the link tables do not trigger it.
   */
  public override fun getAll(groupId: Int): Flow<List<SetEntity>> {
    val _sql: String = "SELECT * FROM sets WHERE groupId = ? AND deletedAt IS NULL"
    return createFlow(__db, true, arrayOf("sets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        __entityStatementConverter_SetEntity(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllList(groupId: Int): List<SetEntity> {
    val _sql: String = "SELECT * FROM sets WHERE groupId = ? AND deletedAt IS NULL"
    // Same query as getAll, read once. Without an ORDER BY the row order is not fixed.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        __entityStatementConverter_SetEntity(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByBackendId(groupId: Int, backendId: Int): SetEntity? {
    // Sets in the trash are skipped. With no ORDER BY, if several live sets share the backendId,
    // which one is returned is not fixed.
    val _sql: String = "SELECT * FROM sets WHERE groupId = ? AND backendId = ? AND deletedAt IS NULL LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        _stmt.bindLong(2, backendId.toLong())
        __entityStatementConverter_SetEntity(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /** A set that is not in the trash; a trashed one reads as null. */
  public override suspend fun getById(id: Int): SetEntity? {
    val _sql: String = "SELECT * FROM sets WHERE id = ? AND deletedAt IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id.toLong())
        __entityStatementConverter_SetEntity(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllSetsWithCategories(groupId: Int): Flow<List<SetWithCategories>> {
    val _sql: String = "SELECT * FROM sets WHERE groupId = ? AND deletedAt IS NULL"
    // Watches the junction and categories tables as well as sets, so changing a category or one of
    // its links makes the list emit again.
    return createFlow(__db, true, arrayOf("set_category_cross_ref", "categories", "sets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _sets: List<SetEntity>
      try {
        _stmt.bindLong(1, groupId.toLong())
        // The set statement is closed before the relation queries run, so only one statement is
        // open on the connection at a time.
        _sets = __entityStatementConverter_SetEntity(_stmt)
      } finally {
        _stmt.close()
      }
      // Runs one relation query per set, so ten sets make eleven queries in all. The category
      // query has no deletedAt filter.
      _sets.map { _set -> SetWithCategories(_set, __fetchRelationshipCategoriesOfSet(_connection, _set.id)) }
    }
  }

  /**
   * Throws when no set has this id, as Room does for a non-null single-row result.
   */
  public override suspend fun getSetWithCards(id: Int): SetWithCards {
    // This query has no deletedAt filter, unlike getById, so a set in the trash still loads here.
    val _sql: String = "SELECT * FROM sets WHERE id = ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _set: SetEntity?
      try {
        _stmt.bindLong(1, id.toLong())
        _set = __entityStatementConverter_SetEntity(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
      // error() throws IllegalStateException with this message.
      if (_set == null) {
        error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.example.govori.data.SetWithCards>.")
      }
      // Cards are loaded through the junction with no filter on the cards' deletedAt or on
      // unavailableInSet.
      SetWithCards(_set, __fetchRelationshipCardsOfSet(_connection, _set.id))
    }
  }

  public override suspend fun getSetWithCategories(id: Int): SetWithCategories? {
    // Both a missing id and a set in the trash give null. Categories are loaded only when the set
    // exists.
    val _sql: String = "SELECT * FROM sets WHERE id = ? AND deletedAt IS NULL"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _set: SetEntity?
      try {
        _stmt.bindLong(1, id.toLong())
        _set = __entityStatementConverter_SetEntity(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
      _set?.let { SetWithCategories(it, __fetchRelationshipCategoriesOfSet(_connection, it.id)) }
    }
  }

  public override suspend fun getCardWithSets(cardId: Int): CardWithSets? {
    // The card itself must not be in the trash. Its sets are read through set_card_cross_ref, and
    // sets in the trash are included.
    val _sql: String = "SELECT * FROM cards WHERE id = ? AND deletedAt IS NULL"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _card: CardEntity?
      try {
        _stmt.bindLong(1, cardId.toLong())
        // Rows from the cards table are turned into entities by CardDao_Impl's converter.
        _card = CardDao_Impl.__entityStatementConverter_CardEntity(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
      _card?.let { CardWithSets(it, __fetchRelationshipSetsOfCard(_connection, it.id)) }
    }
  }

  public override suspend fun markDeleted(setId: Int, deletedAt: String) {
    // The deletedAt IS NULL guard keeps the first trash time. Calling with t1 and then t2 leaves
    // deletedAt at t1.
    val _sql: String = "UPDATE sets SET deletedAt = ? WHERE id = ? AND deletedAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, deletedAt)
        _stmt.bindLong(2, setId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun restore(setId: Int) {
    // Only a set in the trash changes. Restoring a live or missing set does nothing.
    val _sql: String = "UPDATE sets SET deletedAt = NULL WHERE id = ? AND deletedAt IS NOT NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, setId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getDeleted(groupId: Int): Flow<List<SetEntity>> {
    // Sorts on the deletedAt text, descending, so rows come newest first only when the stored
    // strings sort in time order.
    val _sql: String = "SELECT * FROM sets WHERE groupId = ? AND deletedAt IS NOT NULL ORDER BY deletedAt DESC"
    return createFlow(__db, true, arrayOf("sets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        __entityStatementConverter_SetEntity(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllSets(groupId: Int) {
    // Removes the group's sets outright, including those in the trash. Their links stay.
    // deleteAllSetCardsForGroup and deleteAllSetCategoriesForGroup find links through this table,
    // so they must run before this method.
    val _sql: String = "DELETE FROM sets WHERE groupId = ?"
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
    // Only the sets change group. Their links follow because they refer to the sets by setId.
    val _sql: String = "UPDATE sets SET groupId = ? WHERE groupId = ?"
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

  public override suspend fun deleteAllCardsForSet(setId: Int) {
    // Drops every card link of the set, while the cards themselves stay.
    val _sql: String = "DELETE FROM set_card_cross_ref WHERE setId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, setId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllCategoriesForSet(setId: Int) {
    // Drops every category link of the set, while the categories themselves stay.
    val _sql: String = "DELETE FROM set_category_cross_ref WHERE setId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, setId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllSetCardCrossRefs(groupId: Int): List<SetCardCrossRef> {
    // Links of sets in the trash are included, because the subquery does not check deletedAt.
    val _sql: String = "SELECT * FROM set_card_cross_ref WHERE setId IN (SELECT id FROM sets WHERE groupId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        __entityStatementConverter_SetCardCrossRef(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllSetCategoryCrossRefs(groupId: Int): List<SetCategoryCrossRef> {
    // Same group lookup as for card links, so category links of sets in the trash are included
    // too.
    val _sql: String = "SELECT * FROM set_category_cross_ref WHERE setId IN (SELECT id FROM sets WHERE groupId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        __entityStatementConverter_SetCategoryCrossRef(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSetCardCrossRefs(setId: Int): List<SetCardCrossRef> {
    // Returns every link of the set, in no fixed order.
    val _sql: String = "SELECT * FROM set_card_cross_ref WHERE setId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, setId.toLong())
        __entityStatementConverter_SetCardCrossRef(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSetCategoryCrossRefs(setId: Int): List<SetCategoryCrossRef> {
    val _sql: String = "SELECT * FROM set_category_cross_ref WHERE setId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, setId.toLong())
        __entityStatementConverter_SetCategoryCrossRef(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSetCardCrossRefs(setId: Int): Flow<List<SetCardCrossRef>> {
    val _sql: String = "SELECT * FROM set_card_cross_ref WHERE setId = ?"
    // Re-emits whenever set_card_cross_ref changes, including changes to other sets' links.
    return createFlow(__db, false, arrayOf("set_card_cross_ref")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, setId.toLong())
        __entityStatementConverter_SetCardCrossRef(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSetCategoryCrossRefs(setId: Int): Flow<List<SetCategoryCrossRef>> {
    val _sql: String = "SELECT * FROM set_category_cross_ref WHERE setId = ?"
    // Watches only the category link table, so changes to the set or to its categories do not
    // re-emit.
    return createFlow(__db, false, arrayOf("set_category_cross_ref")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, setId.toLong())
        __entityStatementConverter_SetCategoryCrossRef(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllSetCardsForGroup(groupId: Int) {
    // The subquery needs the group's rows to still be in sets, so this must run before
    // deleteAllSets.
    val _sql: String = "DELETE FROM set_card_cross_ref WHERE setId IN (SELECT id FROM sets WHERE groupId = ?)"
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

  public override suspend fun deleteAllSetCategoriesForGroup(groupId: Int) {
    // Must also run before deleteAllSets, for the same reason: the subquery reads the group's rows
    // in sets.
    val _sql: String = "DELETE FROM set_category_cross_ref WHERE setId IN (SELECT id FROM sets WHERE groupId = ?)"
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

  public override fun getCardsInSet(setId: Int): Flow<List<CardEntity>> {
    // Re-runs when either joined table changes. Cards in the trash are left out, but cards marked
    // unavailable in the set are kept.
    val _sql: String = "SELECT c.* FROM cards c INNER JOIN set_card_cross_ref sc ON c.id = sc.cardId WHERE sc.setId = ? AND c.deletedAt IS NULL"
    return createFlow(__db, true, arrayOf("cards", "set_card_cross_ref")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, setId.toLong())
        CardDao_Impl.__entityStatementConverter_CardEntity(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One bound id and one int column per row, so it reuses readIds.
   */
  public override suspend fun getCardIdsForSet(setId: Int): List<Int> =
      readIds("SELECT cardId FROM set_card_cross_ref WHERE setId = ?", setId)

  /**
   * A Flow version of getCardIdsForSet, built by observeIds on the link table.
   */
  public override fun observeCardIdsForSet(setId: Int): Flow<List<Int>> =
      observeIds("SELECT cardId FROM set_card_cross_ref WHERE setId = ?", setId)

  public override suspend fun isCardUnavailableInSet(setId: Int, cardId: Int): Boolean? {
    // Gives three outcomes: null when the card has no link to the set, true for a nonzero value
    // and false for 0.
    val _sql: String = "SELECT unavailableInSet FROM set_card_cross_ref WHERE setId = ? AND cardId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, setId.toLong())
        _stmt.bindLong(2, cardId.toLong())
        val _result: Boolean?
        if (_stmt.step() && !_stmt.isNull(0)) {
          val _tmp: Int = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateCardAvailabilityInSet(
    setId: Int,
    cardId: Int,
    unavailable: Boolean,
  ) {
    // Only changes an existing link. If the card is not in the set, no row is added.
    val _sql: String = "UPDATE set_card_cross_ref SET unavailableInSet = ? WHERE setId = ? AND cardId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _tmp: Int = if (unavailable) 1 else 0
        _stmt.bindLong(1, _tmp.toLong())
        _stmt.bindLong(2, setId.toLong())
        _stmt.bindLong(3, cardId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The container of a card is its category: entries of cards whose categoryId IS parentId.
   */
  public override suspend fun getSetCardOrderEntriesForParent(setId: Int, parentId: Int?): List<SetMixedOrderEntry> =
      readOrderEntries("SELECT scc.sortOrder, scc.boost FROM set_card_cross_ref scc JOIN cards c ON c.id = scc.cardId WHERE scc.setId = ? AND c.categoryId IS ? ORDER BY scc.sortOrder ASC", setId, parentId)

  /**
   * The container of a category is its parent: entries of categories whose parentId IS parentId,
   * in a set that is not in the trash.
   */
  public override suspend fun getSetCategoryOrderEntriesForParent(setId: Int, parentId: Int?): List<SetMixedOrderEntry> =
      readOrderEntries("SELECT sc.sortOrder, sc.boost FROM set_category_cross_ref sc JOIN sets s ON s.id = sc.setId JOIN categories cat ON cat.id = sc.categoryId WHERE sc.setId = ? AND cat.parentId IS ? AND s.deletedAt IS NULL ORDER BY sc.sortOrder ASC", setId, parentId)

  public override suspend fun incrementCardUsage(setId: Int, cardId: Int, timestamp: Long) {
    // Sets lastUsedAt to the given timestamp and adds one to usageCount. A missing link changes
    // nothing.
    val _sql: String = "UPDATE set_card_cross_ref SET lastUsedAt = ?, usageCount = usageCount + 1 WHERE setId = ? AND cardId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, timestamp)
        _stmt.bindLong(2, setId.toLong())
        _stmt.bindLong(3, cardId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun raiseSetCardSyncVersion(setId: Int, cardId: Int, syncVersion: Int) {
    // Only ever raises the version, never lowers it: a stored 5 with syncVersion 3 stays 5, and
    // with 7 it becomes 7. The same value is bound to placeholders 1 and 2.
    val _sql: String = "UPDATE set_card_cross_ref SET syncVersion = CASE WHEN syncVersion < ? THEN ? ELSE syncVersion END WHERE setId = ? AND cardId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, syncVersion.toLong())
        _stmt.bindLong(2, syncVersion.toLong())
        _stmt.bindLong(3, setId.toLong())
        _stmt.bindLong(4, cardId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets in the trash are included, since only the link table is read.
   */
  public override suspend fun getSetIdsForCard(cardId: Int): List<Int> =
      readIds("SELECT setId FROM set_card_cross_ref WHERE cardId = ?", cardId)

  public override suspend fun deleteAllSetsForCard(cardId: Int) {
    // Drops every set link of the card, across all groups at once.
    val _sql: String = "DELETE FROM set_card_cross_ref WHERE cardId = ?"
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
   * Together with getUnavailableCardIdsForSet, this splits getCardIdsForSet in two, as long as
   * unavailableInSet holds only the 1 and 0 this class binds.
   */
  public override suspend fun getAvailableCardIdsForSet(setId: Int): List<Int> =
      readIds("SELECT cardId FROM set_card_cross_ref WHERE setId = ? AND unavailableInSet = 0", setId)

  public override suspend fun getUnavailableCardIdsForSet(setId: Int): List<Int> =
      readIds("SELECT cardId FROM set_card_cross_ref WHERE setId = ? AND unavailableInSet = 1", setId)

  public override fun getUnavailableCardIdsForSetAsFlow(setId: Int): Flow<List<Int>> =
      observeIds("SELECT cardId FROM set_card_cross_ref WHERE setId = ? AND unavailableInSet = 1", setId)

  /**
   * Shared by the id queries. The SQL must have exactly one placeholder and return the ids in its
   * first column.
   */
  private suspend fun readIds(_sql: String, id: Int): List<Int> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindLong(1, id.toLong())
      __readIntColumn(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Watches only set_card_cross_ref, so it suits only SQL that reads no other table. A query on
   * another table would not re-emit when that table changes.
   */
  private fun observeIds(_sql: String, id: Int): Flow<List<Int>> =
      createFlow(__db, false, arrayOf("set_card_cross_ref")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindLong(1, id.toLong())
      __readIntColumn(_stmt)
    } finally {
      _stmt.close()
    }
  }

  private suspend fun readOrderEntries(
    _sql: String,
    setId: Int,
    parentId: Int?,
  ): List<SetMixedOrderEntry> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindLong(1, setId.toLong())
      // The SQL compares with IS rather than =, so a null parentId binds NULL and matches rows
      // whose parent is NULL. For example, null returns the top-level entries, while = ? would
      // return none.
      if (parentId == null) {
        _stmt.bindNull(2)
      } else {
        _stmt.bindLong(2, parentId.toLong())
      }
      val _result: MutableList<SetMixedOrderEntry> = mutableListOf()
      // Column 0 is sortOrder and column 1 is boost, by their position in the SELECT list.
      while (_stmt.step()) {
        val _tmpSortOrder: Int?
        if (_stmt.isNull(0)) {
          _tmpSortOrder = null
        } else {
          _tmpSortOrder = _stmt.getLong(0).toInt()
        }
        // ORDER BY sortOrder ASC puts rows with a NULL sortOrder first, because SQLite sorts NULL
        // below every number.
        _result.add(SetMixedOrderEntry(_tmpSortOrder, _stmt.getLong(1).toInt()))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The categories linked to one set through set_category_cross_ref, as Room loads a junction
   * relation: every linked row, in no set order.
   */
  private fun __fetchRelationshipCategoriesOfSet(_connection: SQLiteConnection, setId: Int): List<CategoryEntity> {
    // Joins junction rows to categories on categoryId, so a link whose category row is gone
    // returns nothing.
    val _stmt: SQLiteStatement = _connection.prepare("SELECT `categories`.* FROM `set_category_cross_ref` AS _junction INNER JOIN `categories` ON (_junction.`categoryId` = `categories`.`id`) WHERE _junction.`setId` = ?")
    try {
      _stmt.bindLong(1, setId.toLong())
      return CategoryDao_Impl.__entityStatementConverter_CategoryEntity(_stmt)
    } finally {
      _stmt.close()
    }
  }

  private fun __fetchRelationshipCardsOfSet(_connection: SQLiteConnection, setId: Int): List<CardEntity> {
    // Joins on cardId. No deletedAt or unavailableInSet filter applies to the cards.
    val _stmt: SQLiteStatement = _connection.prepare("SELECT `cards`.* FROM `set_card_cross_ref` AS _junction INNER JOIN `cards` ON (_junction.`cardId` = `cards`.`id`) WHERE _junction.`setId` = ?")
    try {
      _stmt.bindLong(1, setId.toLong())
      return CardDao_Impl.__entityStatementConverter_CardEntity(_stmt)
    } finally {
      _stmt.close()
    }
  }

  private fun __fetchRelationshipSetsOfCard(_connection: SQLiteConnection, cardId: Int): List<SetEntity> {
    // Joins the card's links to sets on setId, without checking the sets' deletedAt.
    val _stmt: SQLiteStatement = _connection.prepare("SELECT `sets`.* FROM `set_card_cross_ref` AS _junction INNER JOIN `sets` ON (_junction.`setId` = `sets`.`id`) WHERE _junction.`cardId` = ?")
    try {
      _stmt.bindLong(1, cardId.toLong())
      return __entityStatementConverter_SetEntity(_stmt)
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, because booleans, strings and numbers are bound and read
     * directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * Reads column 0 of every row and narrows each Long to Int. An empty result gives an empty
     * list.
     */
    private fun __readIntColumn(_stmt: SQLiteStatement): List<Int> {
      val _result: MutableList<Int> = mutableListOf()
      while (_stmt.step()) {
        _result.add(_stmt.getLong(0).toInt())
      }
      return _result
    }

    /**
     * Binds the 14 columns 1..14 in the order of the insert and update queries.
     */
    private fun __bindSetEntity(statement: SQLiteStatement, entity: SetEntity) {
      // For an insert, an id of 0 bound here becomes NULL through nullif, so SQLite assigns the
      // id.
      statement.bindLong(1, entity.id.toLong())
      statement.bindLong(2, entity.groupId.toLong())
      statement.bindText(3, entity.name)
      statement.bindLong(4, entity.sortOrder.toLong())
      val _tmpBackendId: Int? = entity.backendId
      if (_tmpBackendId == null) {
        statement.bindNull(5)
      } else {
        statement.bindLong(5, _tmpBackendId.toLong())
      }
      // Non-null booleans are stored as 1 or 0.
      val _tmp: Int = if (entity.showCategoriesOnMainScreen) 1 else 0
      statement.bindLong(6, _tmp.toLong())
      val _tmp_1: Int = if (entity.showDisabledCards) 1 else 0
      statement.bindLong(7, _tmp_1.toLong())
      // The override has three states: NULL, 0 and 1, so null is kept apart from false.
      val _tmpShowDisabledCardsOverride: Boolean? = entity.showDisabledCardsOverride
      if (_tmpShowDisabledCardsOverride == null) {
        statement.bindNull(8)
      } else {
        val _tmp_2: Int = if (_tmpShowDisabledCardsOverride) 1 else 0
        statement.bindLong(8, _tmp_2.toLong())
      }
      val _tmp_3: Int = if (entity.enableSwipesOnMain) 1 else 0
      statement.bindLong(9, _tmp_3.toLong())
      val _tmpClickCardBehavior: String? = entity.clickCardBehavior
      if (_tmpClickCardBehavior == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpClickCardBehavior)
      }
      val _tmpCreatedAt: String? = entity.createdAt
      if (_tmpCreatedAt == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpCreatedAt)
      }
      val _tmpUpdatedAt: String? = entity.updatedAt
      if (_tmpUpdatedAt == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpUpdatedAt)
      }
      val _tmpDeletedAt: String? = entity.deletedAt
      if (_tmpDeletedAt == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpDeletedAt)
      }
      statement.bindLong(14, entity.syncVersion.toLong())
    }

    /**
     * Looks up column positions by name once, before the first step, then builds one SetEntity per
     * row. getColumnIndexOrThrow throws if the result lacks one of the columns.
     */
    private fun __entityStatementConverter_SetEntity(_stmt: SQLiteStatement): MutableList<SetEntity> {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _columnIndexOfBackendId: Int = getColumnIndexOrThrow(_stmt, "backendId")
      val _columnIndexOfShowCategoriesOnMainScreen: Int = getColumnIndexOrThrow(_stmt, "showCategoriesOnMainScreen")
      val _columnIndexOfShowDisabledCards: Int = getColumnIndexOrThrow(_stmt, "showDisabledCards")
      val _columnIndexOfShowDisabledCardsOverride: Int = getColumnIndexOrThrow(_stmt, "showDisabledCardsOverride")
      val _columnIndexOfEnableSwipesOnMain: Int = getColumnIndexOrThrow(_stmt, "enableSwipesOnMain")
      val _columnIndexOfClickCardBehavior: Int = getColumnIndexOrThrow(_stmt, "clickCardBehavior")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
      val _columnIndexOfSyncVersion: Int = getColumnIndexOrThrow(_stmt, "syncVersion")
      val _result: MutableList<SetEntity> = mutableListOf()
      while (_stmt.step()) {
        val _tmpBackendId: Int?
        if (_stmt.isNull(_columnIndexOfBackendId)) {
          _tmpBackendId = null
        } else {
          _tmpBackendId = _stmt.getLong(_columnIndexOfBackendId).toInt()
        }
        val _tmpShowDisabledCardsOverride: Boolean?
        if (_stmt.isNull(_columnIndexOfShowDisabledCardsOverride)) {
          _tmpShowDisabledCardsOverride = null
        } else {
          // Any nonzero value reads as true, so only a stored 0 gives false.
          _tmpShowDisabledCardsOverride = _stmt.getLong(_columnIndexOfShowDisabledCardsOverride).toInt() != 0
        }
        val _tmpClickCardBehavior: String?
        if (_stmt.isNull(_columnIndexOfClickCardBehavior)) {
          _tmpClickCardBehavior = null
        } else {
          _tmpClickCardBehavior = _stmt.getText(_columnIndexOfClickCardBehavior)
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
        // Arguments follow the SetEntity constructor's order, with integer columns narrowed from
        // Long to Int.
        _result.add(SetEntity(
            _stmt.getLong(_columnIndexOfId).toInt(),
            _stmt.getLong(_columnIndexOfGroupId).toInt(),
            _stmt.getText(_columnIndexOfName),
            _stmt.getLong(_columnIndexOfSortOrder).toInt(),
            _tmpBackendId,
            _stmt.getLong(_columnIndexOfShowCategoriesOnMainScreen).toInt() != 0,
            _stmt.getLong(_columnIndexOfShowDisabledCards).toInt() != 0,
            _tmpShowDisabledCardsOverride,
            _stmt.getLong(_columnIndexOfEnableSwipesOnMain).toInt() != 0,
            _tmpClickCardBehavior,
            _tmpCreatedAt,
            _tmpUpdatedAt,
            _tmpDeletedAt,
            _stmt.getLong(_columnIndexOfSyncVersion).toInt()))
      }
      return _result
    }

    /**
     * Reads card links by column name, so both SELECT * and any other column order work.
     */
    private fun __entityStatementConverter_SetCardCrossRef(_stmt: SQLiteStatement): MutableList<SetCardCrossRef> {
      val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
      val _columnIndexOfCardId: Int = getColumnIndexOrThrow(_stmt, "cardId")
      val _columnIndexOfUnavailableInSet: Int = getColumnIndexOrThrow(_stmt, "unavailableInSet")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _columnIndexOfBoost: Int = getColumnIndexOrThrow(_stmt, "boost")
      val _columnIndexOfUsageCount: Int = getColumnIndexOrThrow(_stmt, "usageCount")
      val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
      val _columnIndexOfSyncVersion: Int = getColumnIndexOrThrow(_stmt, "syncVersion")
      val _result: MutableList<SetCardCrossRef> = mutableListOf()
      while (_stmt.step()) {
        val _tmpSortOrder: Int?
        if (_stmt.isNull(_columnIndexOfSortOrder)) {
          _tmpSortOrder = null
        } else {
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
        }
        val _tmpLastUsedAt: Long?
        if (_stmt.isNull(_columnIndexOfLastUsedAt)) {
          _tmpLastUsedAt = null
        } else {
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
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
        // Argument order follows the SetCardCrossRef constructor. unavailableInSet becomes true
        // for any nonzero value.
        _result.add(SetCardCrossRef(
            _stmt.getLong(_columnIndexOfSetId).toInt(),
            _stmt.getLong(_columnIndexOfCardId).toInt(),
            _stmt.getLong(_columnIndexOfUnavailableInSet).toInt() != 0,
            _tmpSortOrder,
            _stmt.getLong(_columnIndexOfBoost).toInt(),
            _stmt.getLong(_columnIndexOfUsageCount).toInt(),
            _tmpLastUsedAt,
            _tmpCreatedAt,
            _tmpUpdatedAt,
            _tmpDeletedAt,
            _stmt.getLong(_columnIndexOfSyncVersion).toInt()))
      }
      return _result
    }

    /**
     * Reads category links by column name. An empty result gives an empty list.
     */
    private fun __entityStatementConverter_SetCategoryCrossRef(_stmt: SQLiteStatement): MutableList<SetCategoryCrossRef> {
      val _columnIndexOfSetId: Int = getColumnIndexOrThrow(_stmt, "setId")
      val _columnIndexOfCategoryId: Int = getColumnIndexOrThrow(_stmt, "categoryId")
      val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
      val _columnIndexOfBoost: Int = getColumnIndexOrThrow(_stmt, "boost")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
      val _columnIndexOfSyncVersion: Int = getColumnIndexOrThrow(_stmt, "syncVersion")
      val _result: MutableList<SetCategoryCrossRef> = mutableListOf()
      while (_stmt.step()) {
        val _tmpSortOrder: Int?
        if (_stmt.isNull(_columnIndexOfSortOrder)) {
          _tmpSortOrder = null
        } else {
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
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
        // Argument order follows the SetCategoryCrossRef constructor, with integer columns
        // narrowed to Int.
        _result.add(SetCategoryCrossRef(
            _stmt.getLong(_columnIndexOfSetId).toInt(),
            _stmt.getLong(_columnIndexOfCategoryId).toInt(),
            _tmpSortOrder,
            _stmt.getLong(_columnIndexOfBoost).toInt(),
            _tmpCreatedAt,
            _tmpUpdatedAt,
            _tmpDeletedAt,
            _stmt.getLong(_columnIndexOfSyncVersion).toInt()))
      }
      return _result
    }
  }
}
