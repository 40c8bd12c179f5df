/*
 * Stores and reads billing usage events in the SQLite table billing_usage_events through Room,
 * implementing BillingUsageEventDao. Writes go through one insert adapter, built once in the
 * constructor, that binds all thirteen entity fields in column order. Reads prepare a statement,
 * bind their parameters, look up column positions by name and rebuild each row as a
 * BillingUsageEventEntity. The two recent-event queries are Flows that Room re-runs when the table
 * changes. The pending-sync queries, the id lookup and the count run once as suspending calls.
 * Rows with a null syncedAt are handed out oldest first by the pending-sync queries, and they
 * leave that set once markSynced writes a timestamp.
 */
package com.example.govori.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("LocalVariableName", "EmptyRange", "FunctionName", "RemoveRedundantSpreadOperator", "UNCHECKED_CAST")
class BillingUsageEventDao_Impl(
    __db: RoomDatabase,
) : BillingUsageEventDao {
    /**
     * Passed to every performSuspending and createFlow call, which take their connections from
     * this database.
     */
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by both insert and insertAll, so both use the same INSERT OR
     * IGNORE statement and the same binding order.
     */
    private val __insertAdapterOfBillingUsageEventEntity: EntityInsertAdapter<BillingUsageEventEntity>

    init {
        this.__db = __db
        // Room's EntityInsertAdapter prepares the SQL returned by createQuery and calls bind for
        // each entity before executing it. As a result, the query text and the bind positions
        // below must always describe the same columns.
        this.__insertAdapterOfBillingUsageEventEntity = object : EntityInsertAdapter<BillingUsageEventEntity>() {
            // nullif(?, 0) lets SQLite assign the id when the entity's id is 0
            protected override fun createQuery(): String = "INSERT OR IGNORE INTO `billing_usage_events` (`id`,`backendEventId`,`walletScope`,`featureKey`,`featureTitle`,`amount`,`tokensUsed`,`tokenBalanceAfter`,`source`,`groupTitle`,`detailJson`,`createdAt`,`syncedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

            // Positions 1 to 13 follow the column list in createQuery exactly. Adding, removing or
            // reordering a column means changing both places together, or values end up in the
            // wrong columns. Every nullable property is bound as SQL NULL rather than skipped,
            // because each placeholder must be filled.
            protected override fun bind(statement: SQLiteStatement, entity: BillingUsageEventEntity) {
                // Any id other than 0 is stored as given. If a row with that id already exists, OR
                // IGNORE drops the new row without raising an error.
                statement.bindLong(1, entity.id)
                if (entity.backendEventId == null) {
                    statement.bindNull(2)
                } else {
                    // The Int is widened to Long for bindLong. The read paths narrow it back with
                    // toInt.
                    statement.bindLong(2, entity.backendEventId.toLong())
                }
                statement.bindText(3, entity.walletScope)
                statement.bindText(4, entity.featureKey)
                if (entity.featureTitle == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, entity.featureTitle)
                }
                // amount and tokensUsed are non-null Ints, so they are always bound as integers
                // and never as NULL.
                statement.bindLong(6, entity.amount.toLong())
                statement.bindLong(7, entity.tokensUsed.toLong())
                if (entity.tokenBalanceAfter == null) {
                    statement.bindNull(8)
                } else {
                    // A missing balance is stored as NULL, not 0, so the read paths can give back
                    // null and tell it apart from a real zero balance.
                    statement.bindLong(8, entity.tokenBalanceAfter.toLong())
                }
                statement.bindText(9, entity.source)
                if (entity.groupTitle == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindText(10, entity.groupTitle)
                }
                if (entity.detailJson == null) {
                    statement.bindNull(11)
                } else {
                    statement.bindText(11, entity.detailJson)
                }
                // createdAt is the main sort key of every list query in this class, newest first
                // for the recent queries and oldest first for the pending-sync queries.
                statement.bindLong(12, entity.createdAt)
                if (entity.syncedAt == null) {
                    statement.bindNull(13)
                } else {
                    // A NULL here is what the pending-sync queries select on, so an entity
                    // inserted with syncedAt set never shows up as pending.
                    statement.bindLong(13, entity.syncedAt)
                }
            }
        }
    }

    /**
     * Runs as a write (isReadOnly false) inside a transaction (inTransaction true). The result
     * comes from insertAndReturnId; when the entity's id was 0, this is the rowid SQLite
     * generated.
     */
    public override suspend fun insert(event: BillingUsageEventEntity): Long = performSuspending(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfBillingUsageEventEntity.insertAndReturnId(_connection, event)
        _result
    }

    /**
     * Inserts every event within the single transaction opened by performSuspending, so if any
     * insert throws, the batch is rolled back together. The returned list holds one id per input
     * event, in the same order as the input.
     */
    public override suspend fun insertAll(
        events: List<BillingUsageEventEntity>,
    ): List<Long> = performSuspending(__db, false, true) { _connection ->
        val _result: List<Long> = __insertAdapterOfBillingUsageEventEntity.insertAndReturnIdsList(_connection, events)
        _result
    }

    /**
     * Newest first by createdAt, and among rows with equal createdAt the higher id comes first.
     * For example, rows (createdAt 100, id 3), (100, id 5) and (90, id 9) with limit 2 give ids 5
     * then 3.
     */
    public override fun getRecent(limit: Int): Flow<List<BillingUsageEventEntity>> {
        val _sql: String = "SELECT * FROM billing_usage_events ORDER BY createdAt DESC, id DESC LIMIT ?"
        // The table name array is what Room watches. After insert, insertAll or markSynced change
        // billing_usage_events, the block runs again and the Flow emits a fresh list. The false
        // argument means the query itself runs without a transaction.
        return createFlow(__db, false, arrayOf("billing_usage_events")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The single ? is the LIMIT. A limit of 0 gives an empty list, and SQLite treats a
                // negative LIMIT as no limit, so -1 returns every row.
                _stmt.bindLong(_argIndex, limit.toLong())
                // Column positions are looked up by name once per query, not once per row.
                // getColumnIndexOrThrow throws if SELECT * lacks a column, so a table without one
                // of these thirteen columns fails before any row is read.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfBackendEventId: Int = getColumnIndexOrThrow(_stmt, "backendEventId")
                val _columnIndexOfWalletScope: Int = getColumnIndexOrThrow(_stmt, "walletScope")
                val _columnIndexOfFeatureKey: Int = getColumnIndexOrThrow(_stmt, "featureKey")
                val _columnIndexOfFeatureTitle: Int = getColumnIndexOrThrow(_stmt, "featureTitle")
                val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
                val _columnIndexOfTokensUsed: Int = getColumnIndexOrThrow(_stmt, "tokensUsed")
                val _columnIndexOfTokenBalanceAfter: Int = getColumnIndexOrThrow(_stmt, "tokenBalanceAfter")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfGroupTitle: Int = getColumnIndexOrThrow(_stmt, "groupTitle")
                val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
                // An empty list, never null, is emitted when no row matches.
                val _result: MutableList<BillingUsageEventEntity> = mutableListOf()
                // step moves to the next row and returns false after the last one, which ends the
                // loop.
                while (_stmt.step()) {
                    val _item: BillingUsageEventEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpBackendEventId: Int?
                    if (_stmt.isNull(_columnIndexOfBackendEventId)) {
                        _tmpBackendEventId = null
                    } else {
                        // Integer columns come back as Long and are narrowed with toInt to fit the
                        // entity's Int properties. This happens the same way for amount,
                        // tokensUsed and tokenBalanceAfter below.
                        _tmpBackendEventId = _stmt.getLong(_columnIndexOfBackendEventId).toInt()
                    }
                    val _tmpWalletScope: String
                    // Non-null text columns are read without an isNull check, matching the
                    // entity's non-null String properties. Only the nullable ones below check
                    // first.
                    _tmpWalletScope = _stmt.getText(_columnIndexOfWalletScope)
                    val _tmpFeatureKey: String
                    _tmpFeatureKey = _stmt.getText(_columnIndexOfFeatureKey)
                    val _tmpFeatureTitle: String?
                    if (_stmt.isNull(_columnIndexOfFeatureTitle)) {
                        _tmpFeatureTitle = null
                    } else {
                        _tmpFeatureTitle = _stmt.getText(_columnIndexOfFeatureTitle)
                    }
                    val _tmpAmount: Int
                    _tmpAmount = _stmt.getLong(_columnIndexOfAmount).toInt()
                    val _tmpTokensUsed: Int
                    _tmpTokensUsed = _stmt.getLong(_columnIndexOfTokensUsed).toInt()
                    val _tmpTokenBalanceAfter: Int?
                    if (_stmt.isNull(_columnIndexOfTokenBalanceAfter)) {
                        _tmpTokenBalanceAfter = null
                    } else {
                        _tmpTokenBalanceAfter = _stmt.getLong(_columnIndexOfTokenBalanceAfter).toInt()
                    }
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpGroupTitle: String?
                    if (_stmt.isNull(_columnIndexOfGroupTitle)) {
                        _tmpGroupTitle = null
                    } else {
                        _tmpGroupTitle = _stmt.getText(_columnIndexOfGroupTitle)
                    }
                    val _tmpDetailJson: String?
                    if (_stmt.isNull(_columnIndexOfDetailJson)) {
                        _tmpDetailJson = null
                    } else {
                        _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpSyncedAt: Long?
                    if (_stmt.isNull(_columnIndexOfSyncedAt)) {
                        _tmpSyncedAt = null
                    } else {
                        _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
                    }
                    // The arguments are positional and must follow the order of
                    // BillingUsageEventEntity's constructor parameters, which is also the column
                    // order used by bind.
                    _item = BillingUsageEventEntity(_tmpId,_tmpBackendEventId,_tmpWalletScope,_tmpFeatureKey,_tmpFeatureTitle,_tmpAmount,_tmpTokensUsed,_tmpTokenBalanceAfter,_tmpSource,_tmpGroupTitle,_tmpDetailJson,_tmpCreatedAt,_tmpSyncedAt)
                    _result.add(_item)
                }
                // This list becomes the value the Flow emits for this run of the query.
                _result
            } finally {
                // Closing the statement in finally releases it even when a column lookup or a row
                // conversion throws.
                _stmt.close()
            }
        }
    }

    /**
     * Same newest-first order and tie-break as getRecent, limited to rows whose walletScope equals
     * the given string. The result is also a Flow that re-emits on any change to the table.
     */
    public override fun getRecentByWalletScope(
        walletScope: String,
        limit: Int,
    ): Flow<List<BillingUsageEventEntity>> {
        val _sql: String = "SELECT * FROM billing_usage_events WHERE walletScope = ? ORDER BY createdAt DESC, id DESC LIMIT ?"
        return createFlow(__db, false, arrayOf("billing_usage_events")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // walletScope fills the first ? in the WHERE clause and limit fills the second in
                // LIMIT. Swapping these binds would filter by the number and limit by the text.
                _stmt.bindText(_argIndex, walletScope)
                _argIndex = 2
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfBackendEventId: Int = getColumnIndexOrThrow(_stmt, "backendEventId")
                val _columnIndexOfWalletScope: Int = getColumnIndexOrThrow(_stmt, "walletScope")
                val _columnIndexOfFeatureKey: Int = getColumnIndexOrThrow(_stmt, "featureKey")
                val _columnIndexOfFeatureTitle: Int = getColumnIndexOrThrow(_stmt, "featureTitle")
                val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
                val _columnIndexOfTokensUsed: Int = getColumnIndexOrThrow(_stmt, "tokensUsed")
                val _columnIndexOfTokenBalanceAfter: Int = getColumnIndexOrThrow(_stmt, "tokenBalanceAfter")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfGroupTitle: Int = getColumnIndexOrThrow(_stmt, "groupTitle")
                val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
                val _result: MutableList<BillingUsageEventEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: BillingUsageEventEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpBackendEventId: Int?
                    if (_stmt.isNull(_columnIndexOfBackendEventId)) {
                        _tmpBackendEventId = null
                    } else {
                        _tmpBackendEventId = _stmt.getLong(_columnIndexOfBackendEventId).toInt()
                    }
                    val _tmpWalletScope: String
                    _tmpWalletScope = _stmt.getText(_columnIndexOfWalletScope)
                    val _tmpFeatureKey: String
                    _tmpFeatureKey = _stmt.getText(_columnIndexOfFeatureKey)
                    val _tmpFeatureTitle: String?
                    if (_stmt.isNull(_columnIndexOfFeatureTitle)) {
                        _tmpFeatureTitle = null
                    } else {
                        _tmpFeatureTitle = _stmt.getText(_columnIndexOfFeatureTitle)
                    }
                    val _tmpAmount: Int
                    _tmpAmount = _stmt.getLong(_columnIndexOfAmount).toInt()
                    val _tmpTokensUsed: Int
                    _tmpTokensUsed = _stmt.getLong(_columnIndexOfTokensUsed).toInt()
                    val _tmpTokenBalanceAfter: Int?
                    if (_stmt.isNull(_columnIndexOfTokenBalanceAfter)) {
                        _tmpTokenBalanceAfter = null
                    } else {
                        _tmpTokenBalanceAfter = _stmt.getLong(_columnIndexOfTokenBalanceAfter).toInt()
                    }
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpGroupTitle: String?
                    if (_stmt.isNull(_columnIndexOfGroupTitle)) {
                        _tmpGroupTitle = null
                    } else {
                        _tmpGroupTitle = _stmt.getText(_columnIndexOfGroupTitle)
                    }
                    val _tmpDetailJson: String?
                    if (_stmt.isNull(_columnIndexOfDetailJson)) {
                        _tmpDetailJson = null
                    } else {
                        _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpSyncedAt: Long?
                    if (_stmt.isNull(_columnIndexOfSyncedAt)) {
                        _tmpSyncedAt = null
                    } else {
                        _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
                    }
                    _item = BillingUsageEventEntity(_tmpId,_tmpBackendEventId,_tmpWalletScope,_tmpFeatureKey,_tmpFeatureTitle,_tmpAmount,_tmpTokensUsed,_tmpTokenBalanceAfter,_tmpSource,_tmpGroupTitle,_tmpDetailJson,_tmpCreatedAt,_tmpSyncedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * A one-off read rather than a Flow. It returns unsynced rows oldest first, with id ascending
     * as the tie-break, so each batch takes the earliest pending events. For example, unsynced
     * rows created at 10, 20 and 30 with limit 2 give 10 and 20; after both are passed to
     * markSynced, the next call returns 30.
     */
    public override suspend fun getPendingSync(limit: Int): List<BillingUsageEventEntity> {
        val _sql: String = "SELECT * FROM billing_usage_events WHERE syncedAt IS NULL ORDER BY createdAt ASC, id ASC LIMIT ?"
        // Read-only access without a transaction, because this method only selects rows.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfBackendEventId: Int = getColumnIndexOrThrow(_stmt, "backendEventId")
                val _columnIndexOfWalletScope: Int = getColumnIndexOrThrow(_stmt, "walletScope")
                val _columnIndexOfFeatureKey: Int = getColumnIndexOrThrow(_stmt, "featureKey")
                val _columnIndexOfFeatureTitle: Int = getColumnIndexOrThrow(_stmt, "featureTitle")
                val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
                val _columnIndexOfTokensUsed: Int = getColumnIndexOrThrow(_stmt, "tokensUsed")
                val _columnIndexOfTokenBalanceAfter: Int = getColumnIndexOrThrow(_stmt, "tokenBalanceAfter")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfGroupTitle: Int = getColumnIndexOrThrow(_stmt, "groupTitle")
                val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
                val _result: MutableList<BillingUsageEventEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: BillingUsageEventEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpBackendEventId: Int?
                    if (_stmt.isNull(_columnIndexOfBackendEventId)) {
                        _tmpBackendEventId = null
                    } else {
                        _tmpBackendEventId = _stmt.getLong(_columnIndexOfBackendEventId).toInt()
                    }
                    val _tmpWalletScope: String
                    _tmpWalletScope = _stmt.getText(_columnIndexOfWalletScope)
                    val _tmpFeatureKey: String
                    _tmpFeatureKey = _stmt.getText(_columnIndexOfFeatureKey)
                    val _tmpFeatureTitle: String?
                    if (_stmt.isNull(_columnIndexOfFeatureTitle)) {
                        _tmpFeatureTitle = null
                    } else {
                        _tmpFeatureTitle = _stmt.getText(_columnIndexOfFeatureTitle)
                    }
                    val _tmpAmount: Int
                    _tmpAmount = _stmt.getLong(_columnIndexOfAmount).toInt()
                    val _tmpTokensUsed: Int
                    _tmpTokensUsed = _stmt.getLong(_columnIndexOfTokensUsed).toInt()
                    val _tmpTokenBalanceAfter: Int?
                    if (_stmt.isNull(_columnIndexOfTokenBalanceAfter)) {
                        _tmpTokenBalanceAfter = null
                    } else {
                        _tmpTokenBalanceAfter = _stmt.getLong(_columnIndexOfTokenBalanceAfter).toInt()
                    }
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpGroupTitle: String?
                    if (_stmt.isNull(_columnIndexOfGroupTitle)) {
                        _tmpGroupTitle = null
                    } else {
                        _tmpGroupTitle = _stmt.getText(_columnIndexOfGroupTitle)
                    }
                    val _tmpDetailJson: String?
                    if (_stmt.isNull(_columnIndexOfDetailJson)) {
                        _tmpDetailJson = null
                    } else {
                        _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpSyncedAt: Long?
                    if (_stmt.isNull(_columnIndexOfSyncedAt)) {
                        _tmpSyncedAt = null
                    } else {
                        _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
                    }
                    _item = BillingUsageEventEntity(_tmpId,_tmpBackendEventId,_tmpWalletScope,_tmpFeatureKey,_tmpFeatureTitle,_tmpAmount,_tmpTokensUsed,_tmpTokenBalanceAfter,_tmpSource,_tmpGroupTitle,_tmpDetailJson,_tmpCreatedAt,_tmpSyncedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Applies both conditions together: syncedAt must be NULL and walletScope must match. The
     * order and tie-break are the same as in getPendingSync.
     */
    public override suspend fun getPendingSyncByWalletScope(
        walletScope: String,
        limit: Int,
    ): List<BillingUsageEventEntity> {
        val _sql: String = "SELECT * FROM billing_usage_events WHERE syncedAt IS NULL AND walletScope = ? ORDER BY createdAt ASC, id ASC LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // In the SQL, the wallet scope comes before LIMIT, so it binds to position 1 and
                // limit binds to position 2.
                _stmt.bindText(_argIndex, walletScope)
                _argIndex = 2
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfBackendEventId: Int = getColumnIndexOrThrow(_stmt, "backendEventId")
                val _columnIndexOfWalletScope: Int = getColumnIndexOrThrow(_stmt, "walletScope")
                val _columnIndexOfFeatureKey: Int = getColumnIndexOrThrow(_stmt, "featureKey")
                val _columnIndexOfFeatureTitle: Int = getColumnIndexOrThrow(_stmt, "featureTitle")
                val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
                val _columnIndexOfTokensUsed: Int = getColumnIndexOrThrow(_stmt, "tokensUsed")
                val _columnIndexOfTokenBalanceAfter: Int = getColumnIndexOrThrow(_stmt, "tokenBalanceAfter")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfGroupTitle: Int = getColumnIndexOrThrow(_stmt, "groupTitle")
                val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
                val _result: MutableList<BillingUsageEventEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: BillingUsageEventEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpBackendEventId: Int?
                    if (_stmt.isNull(_columnIndexOfBackendEventId)) {
                        _tmpBackendEventId = null
                    } else {
                        _tmpBackendEventId = _stmt.getLong(_columnIndexOfBackendEventId).toInt()
                    }
                    val _tmpWalletScope: String
                    _tmpWalletScope = _stmt.getText(_columnIndexOfWalletScope)
                    val _tmpFeatureKey: String
                    _tmpFeatureKey = _stmt.getText(_columnIndexOfFeatureKey)
                    val _tmpFeatureTitle: String?
                    if (_stmt.isNull(_columnIndexOfFeatureTitle)) {
                        _tmpFeatureTitle = null
                    } else {
                        _tmpFeatureTitle = _stmt.getText(_columnIndexOfFeatureTitle)
                    }
                    val _tmpAmount: Int
                    _tmpAmount = _stmt.getLong(_columnIndexOfAmount).toInt()
                    val _tmpTokensUsed: Int
                    _tmpTokensUsed = _stmt.getLong(_columnIndexOfTokensUsed).toInt()
                    val _tmpTokenBalanceAfter: Int?
                    if (_stmt.isNull(_columnIndexOfTokenBalanceAfter)) {
                        _tmpTokenBalanceAfter = null
                    } else {
                        _tmpTokenBalanceAfter = _stmt.getLong(_columnIndexOfTokenBalanceAfter).toInt()
                    }
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpGroupTitle: String?
                    if (_stmt.isNull(_columnIndexOfGroupTitle)) {
                        _tmpGroupTitle = null
                    } else {
                        _tmpGroupTitle = _stmt.getText(_columnIndexOfGroupTitle)
                    }
                    val _tmpDetailJson: String?
                    if (_stmt.isNull(_columnIndexOfDetailJson)) {
                        _tmpDetailJson = null
                    } else {
                        _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
                    }
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpSyncedAt: Long?
                    if (_stmt.isNull(_columnIndexOfSyncedAt)) {
                        _tmpSyncedAt = null
                    } else {
                        _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
                    }
                    _item = BillingUsageEventEntity(_tmpId,_tmpBackendEventId,_tmpWalletScope,_tmpFeatureKey,_tmpFeatureTitle,_tmpAmount,_tmpTokensUsed,_tmpTokenBalanceAfter,_tmpSource,_tmpGroupTitle,_tmpDetailJson,_tmpCreatedAt,_tmpSyncedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Looks up one row by id and returns it, or null when no row has that id.
     */
    public override suspend fun getById(id: Long): BillingUsageEventEntity? {
        val _sql: String = "SELECT * FROM billing_usage_events WHERE id = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfBackendEventId: Int = getColumnIndexOrThrow(_stmt, "backendEventId")
                val _columnIndexOfWalletScope: Int = getColumnIndexOrThrow(_stmt, "walletScope")
                val _columnIndexOfFeatureKey: Int = getColumnIndexOrThrow(_stmt, "featureKey")
                val _columnIndexOfFeatureTitle: Int = getColumnIndexOrThrow(_stmt, "featureTitle")
                val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
                val _columnIndexOfTokensUsed: Int = getColumnIndexOrThrow(_stmt, "tokensUsed")
                val _columnIndexOfTokenBalanceAfter: Int = getColumnIndexOrThrow(_stmt, "tokenBalanceAfter")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfGroupTitle: Int = getColumnIndexOrThrow(_stmt, "groupTitle")
                val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
                val _result: BillingUsageEventEntity?
                if (_stmt.step()) {
                    // The same conversions as the list queries, written inline. Each nullable
                    // column is checked with isNull, and each integer except id and the timestamps
                    // is narrowed with toInt.
                    _result = BillingUsageEventEntity(_stmt.getLong(_columnIndexOfId),if (_stmt.isNull(_columnIndexOfBackendEventId)) null else _stmt.getLong(_columnIndexOfBackendEventId).toInt(),_stmt.getText(_columnIndexOfWalletScope),_stmt.getText(_columnIndexOfFeatureKey),if (_stmt.isNull(_columnIndexOfFeatureTitle)) null else _stmt.getText(_columnIndexOfFeatureTitle),_stmt.getLong(_columnIndexOfAmount).toInt(),_stmt.getLong(_columnIndexOfTokensUsed).toInt(),if (_stmt.isNull(_columnIndexOfTokenBalanceAfter)) null else _stmt.getLong(_columnIndexOfTokenBalanceAfter).toInt(),_stmt.getText(_columnIndexOfSource),if (_stmt.isNull(_columnIndexOfGroupTitle)) null else _stmt.getText(_columnIndexOfGroupTitle),if (_stmt.isNull(_columnIndexOfDetailJson)) null else _stmt.getText(_columnIndexOfDetailJson),_stmt.getLong(_columnIndexOfCreatedAt),if (_stmt.isNull(_columnIndexOfSyncedAt)) null else _stmt.getLong(_columnIndexOfSyncedAt))
                } else {
                    // A missing id gives null instead of an exception, so callers must handle the
                    // absent case.
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts every row regardless of walletScope or sync state. COUNT(*) returns one row even for
     * an empty table, where the value is 0.
     */
    public override suspend fun countAll(): Int {
        val _sql: String = "SELECT COUNT(*) FROM billing_usage_events"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    // Column 0 is the only result column. The Long count is narrowed to Int to
                    // match the return type.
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
     * Stamps the row with the given id as synced, which removes it from the results of both
     * pending-sync queries. COALESCE keeps the stored backendEventId when null is passed: with 7
     * stored, passing null leaves 7 and passing 9 writes 9. An id that matches no row changes
     * nothing and raises no error.
     */
    public override suspend fun markSynced(
        id: Long,
        syncedAt: Long,
        backendEventId: Int?,
    ) {
        val _sql: String = "UPDATE billing_usage_events SET syncedAt = ?, backendEventId = COALESCE(?, backendEventId) WHERE id = ?"
        // Runs as a write inside a transaction, like the inserts, so a successful update also
        // makes the recent-event Flows re-query.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The binds follow the order of the placeholders in the SQL: syncedAt first, then
                // backendEventId inside COALESCE, then id in WHERE.
                _stmt.bindLong(_argIndex, syncedAt)
                _argIndex = 2
                if (backendEventId == null) {
                    // Binding NULL here makes COALESCE fall back to the backendEventId already
                    // stored in the row.
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindLong(_argIndex, backendEventId.toLong())
                }
                _argIndex = 3
                _stmt.bindLong(_argIndex, id)
                // One step executes the UPDATE. It returns no rows, so the Boolean result is not
                // used.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Lists the type converter classes this DAO depends on. The list is empty because every entity
     * field is bound and read directly as an SQLite integer or text value.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
