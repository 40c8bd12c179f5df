/*
 * Implements the abstract AppDatabase on Room by describing a SQLite schema of thirteen tables,
 * opening it, checking it and exposing the data-access objects. When Room opens the file it takes
 * the delegate from createOpenDelegate. That delegate builds every table and index on a fresh
 * file, drops them on a destructive reset, switches on foreign keys for each opened connection,
 * and compares the live schema against the expected one table by table. createInvalidationTracker
 * and clearAllTables repeat the same thirteen table names, so any table added to the schema must
 * be added to both lists as well. Each DAO getter lazily builds one implementation object that
 * receives this database instance.
 */
package com.example.govori.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The suppressions only silence compiler warnings about casts, unchecked generics and deprecated
 * APIs; they change nothing at run time.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy defaults to synchronized initialisation, so two threads that call groupDao() at
   * the same moment still get the same GroupDao_Impl; passing this binds that object to this
   * database for its whole life.
   */
  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  /**
   * Backs cardDao(). Like the other DAO fields, it is built on the first call only, so a DAO that
   * is never requested never gets constructed.
   */
  private val _cardDao: Lazy<CardDao> = lazy {
    CardDao_Impl(this)
  }

  /**
   * Backs communicatorHistoryDao(); one instance is shared by every caller of that getter on this
   * database object.
   */
  private val _communicatorHistoryDao: Lazy<CommunicatorHistoryDao> = lazy {
    CommunicatorHistoryDao_Impl(this)
  }

  /**
   * Backs categoryDao(); it is created on first access and then reused for every later call.
   */
  private val _categoryDao: Lazy<CategoryDao> = lazy {
    CategoryDao_Impl(this)
  }

  /**
   * Backs setDao(); it follows the same create-once rule as the other lazy DAO fields.
   */
  private val _setDao: Lazy<SetDao> = lazy {
    SetDao_Impl(this)
  }

  /**
   * Backs outboxDao(); one instance is shared by every caller on this database object.
   */
  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  /**
   * Backs billingUsageEventDao(); it is created on first access and then reused.
   */
  private val _billingUsageEventDao: Lazy<BillingUsageEventDao> = lazy {
    BillingUsageEventDao_Impl(this)
  }

  /**
   * Backs messengerDao(); like every DAO field here, it receives this database in its constructor.
   */
  private val _messengerDao: Lazy<MessengerDao> = lazy {
    MessengerDao_Impl(this)
  }

  /**
   * Room calls this while opening the database to get the object that creates, drops, validates
   * and prepares the schema. The anonymous delegate keeps no state of its own, so each call
   * returns an independent but equivalent object.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 7, is the schema version Room compares with the version stored in the
    // file. The second string is the identity hash that createAllTables also writes into
    // room_master_table. Room checks the stored hash against it on open, so the two literals must
    // always be changed together. This class adds no automatic migrations, so any upgrade of an
    // older file to version 7 depends on whatever the database builder is given.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7, "911c34813368603d66078f0d84b2a899", "5c552a687dcdbe776b0cb8854f46ffd5") {
      // Runs only for a brand-new file. Every statement uses IF NOT EXISTS, so running it again
      // leaves existing tables untouched. cards refers to categories before categories is created.
      // SQLite accepts that because a foreign key target is resolved when rows change, not when
      // the table is declared.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The id here is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so the value given on
        // insert is stored as is. The timestamps in this table are INTEGER, while cards and
        // categories keep theirs as TEXT, so code that copies dates between them must convert.
        // serverGroupId is nullable and has no uniqueness rule, so several local groups may point
        // at the same server value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `workspace_groups` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastOpenedAt` INTEGER, `deletedAt` INTEGER, `serverGroupId` INTEGER, `autoCreated` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Indexes the deletion marker so that queries filtering on deletedAt can avoid a full
        // scan; rows whose deletedAt is set stay in the table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_workspace_groups_deletedAt` ON `workspace_groups` (`deletedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_workspace_groups_lastOpenedAt` ON `workspace_groups` (`lastOpenedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_workspace_groups_serverGroupId` ON `workspace_groups` (`serverGroupId`)")
        // groupId carries no foreign key, so the database does not check that the group exists.
        // categoryId does: with foreign keys on, deleting category 3 turns every card whose
        // categoryId is 3 into NULL instead of deleting the card. AUTOINCREMENT guarantees that a
        // deleted card's id is never handed out again, so outside references to an old id cannot
        // hit a newer card.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cards` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `name` TEXT NOT NULL, `eventLink` TEXT, `bgColor` TEXT, `bgClass` TEXT, `textColor` TEXT, `textClass` TEXT, `borderWidth` INTEGER NOT NULL, `imagePath` TEXT, `thumbPath` TEXT, `audioPath` TEXT, `categoryId` INTEGER, `usageCount` INTEGER NOT NULL, `lastUsedAt` INTEGER, `sortOrder` INTEGER NOT NULL, `boost` INTEGER NOT NULL, `backendId` INTEGER, `unavailableNow` INTEGER NOT NULL, `createdAt` TEXT, `updatedAt` TEXT, `deletedAt` TEXT, `syncVersion` INTEGER NOT NULL, FOREIGN KEY(`categoryId`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // All seven card indexes are single-column, non-unique and ascending. Their names and
        // columns must stay identical to the Index entries that onValidateSchema builds for cards,
        // or the database will fail validation on the next open.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cards_groupId` ON `cards` (`groupId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cards_categoryId` ON `cards` (`categoryId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cards_sortOrder` ON `cards` (`sortOrder`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cards_usageCount` ON `cards` (`usageCount`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cards_lastUsedAt` ON `cards` (`lastUsedAt`)")
        // Indexing name lets equality lookups and name ordering use the index. It does not enforce
        // unique names: two cards in one group may share a name.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cards_name` ON `cards` (`name`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cards_deletedAt` ON `cards` (`deletedAt`)")
        // parentId refers to another row only by convention; with no foreign key, a parent id that
        // points at a removed row is kept as is. Deleting a category still cascades into
        // set_category_cross_ref and nulls the categoryId of cards, through the constraints those
        // tables declare.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `name` TEXT NOT NULL, `bgColor` TEXT, `bgClass` TEXT, `textColor` TEXT, `textClass` TEXT, `borderWidth` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `boost` INTEGER NOT NULL, `parentId` INTEGER, `backendId` INTEGER, `createdAt` TEXT, `updatedAt` TEXT, `deletedAt` TEXT, `syncVersion` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_categories_groupId` ON `categories` (`groupId`)")
        // Indexes parentId so that lookups of the children of one category can use the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_categories_parentId` ON `categories` (`parentId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_categories_deletedAt` ON `categories` (`deletedAt`)")
        // showDisabledCardsOverride is nullable while showDisabledCards is NOT NULL, so the
        // override can be absent while the base setting always has a value. clickCardBehavior is
        // free TEXT with no CHECK constraint, so the database accepts any string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `backendId` INTEGER, `showCategoriesOnMainScreen` INTEGER NOT NULL, `showDisabledCards` INTEGER NOT NULL, `showDisabledCardsOverride` INTEGER, `enableSwipesOnMain` INTEGER NOT NULL, `clickCardBehavior` TEXT, `createdAt` TEXT, `updatedAt` TEXT, `deletedAt` TEXT, `syncVersion` INTEGER NOT NULL)")
        // The groupId index serves per-group listings, and deletedAt supports filtering out rows
        // marked as deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sets_groupId` ON `sets` (`groupId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sets_deletedAt` ON `sets` (`deletedAt`)")
        // The composite primary key allows exactly one row per set and category pair, so inserting
        // (setId 4, categoryId 9) twice raises a conflict unless the insert says how to resolve
        // it. Both foreign keys cascade: removing set 4 or category 9 removes the link row.
        // Setting deletedAt is only an update, so it never fires these cascades.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `set_category_cross_ref` (`setId` INTEGER NOT NULL, `categoryId` INTEGER NOT NULL, `sortOrder` INTEGER, `boost` INTEGER NOT NULL, `createdAt` TEXT, `updatedAt` TEXT, `deletedAt` TEXT, `syncVersion` INTEGER NOT NULL, PRIMARY KEY(`setId`, `categoryId`), FOREIGN KEY(`setId`) REFERENCES `sets`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`categoryId`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Separate indexes on both foreign-key columns let SQLite find child rows quickly when a
        // parent set or category is deleted and the cascade has to locate them.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_set_category_cross_ref_setId` ON `set_category_cross_ref` (`setId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_set_category_cross_ref_categoryId` ON `set_category_cross_ref` (`categoryId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_set_category_cross_ref_deletedAt` ON `set_category_cross_ref` (`deletedAt`)")
        // Holds per-set values, such as usageCount, lastUsedAt and unavailableInSet, that live
        // apart from the columns of the same name on cards, so one card can have different counts
        // in different sets. Either parent being physically deleted removes the row through
        // CASCADE, but only while foreign keys are enabled on the connection.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `set_card_cross_ref` (`setId` INTEGER NOT NULL, `cardId` INTEGER NOT NULL, `unavailableInSet` INTEGER NOT NULL, `sortOrder` INTEGER, `boost` INTEGER NOT NULL, `usageCount` INTEGER NOT NULL, `lastUsedAt` INTEGER, `createdAt` TEXT, `updatedAt` TEXT, `deletedAt` TEXT, `syncVersion` INTEGER NOT NULL, PRIMARY KEY(`setId`, `cardId`), FOREIGN KEY(`setId`) REFERENCES `sets`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`cardId`) REFERENCES `cards`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_set_card_cross_ref_setId` ON `set_card_cross_ref` (`setId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_set_card_cross_ref_cardId` ON `set_card_cross_ref` (`cardId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_set_card_cross_ref_deletedAt` ON `set_card_cross_ref` (`deletedAt`)")
        // Queue rows carry attempts and nextAttemptAt as NOT NULL integers, so every insert must
        // supply both. AUTOINCREMENT keeps ids strictly increasing, which means ordering by id
        // follows insertion order even after older rows are deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `type` TEXT NOT NULL, `payload` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, `nextAttemptAt` INTEGER NOT NULL)")
        // groupId is the only indexed column in outbox_events; filters on type or nextAttemptAt
        // read the table without an index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_events_groupId` ON `outbox_events` (`groupId`)")
        // Stores message entries for both local and server origin. Every column marked NOT NULL
        // here, such as historySource, channel, sender, comboKey and inputMode, must be given on
        // insert because none has a default. cardIdsCsv holds ids as one text value, so the
        // database cannot join on the individual ids.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `communicator_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupId` INTEGER NOT NULL, `backendId` INTEGER, `setId` INTEGER, `type` TEXT NOT NULL, `isPhrase` INTEGER NOT NULL, `isLlmGenerated` INTEGER NOT NULL, `isManuallyEdited` INTEGER NOT NULL, `text` TEXT NOT NULL, `cardIdsCsv` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `localPending` INTEGER NOT NULL, `historySource` TEXT NOT NULL, `channel` TEXT NOT NULL, `sender` TEXT NOT NULL, `comboKey` TEXT NOT NULL, `cardsSnapshot` TEXT, `quickReplies` TEXT, `deliveredAt` INTEGER, `conversationId` INTEGER, `senderProfileId` INTEGER, `createdByAccountId` INTEGER, `clientMessageId` TEXT, `inReplyToId` INTEGER, `inReplyToLocalId` INTEGER, `inputMode` TEXT NOT NULL)")
        // SQLite treats NULLs as distinct in a unique index, so any number of local rows with no
        // backendId can coexist. A second row with backendId 500 fails once one row already holds
        // 500.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_communicator_history_backendId` ON `communicator_history` (`backendId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_communicator_history_createdAt` ON `communicator_history` (`createdAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_communicator_history_isPhrase` ON `communicator_history` (`isPhrase`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_communicator_history_localPending` ON `communicator_history` (`localPending`)")
        // The two-column index orders entries by channel and then by id, so a query for one
        // channel sorted by id can read the index in order without a separate sort.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_communicator_history_channel_id` ON `communicator_history` (`channel`, `id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_communicator_history_comboKey` ON `communicator_history` (`comboKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_communicator_history_groupId` ON `communicator_history` (`groupId`)")
        // Leads with conversationId, so it serves a query for one conversation ordered by
        // createdAt. It also serves a lookup on conversationId alone, but not one on createdAt
        // alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_communicator_history_conversationId_createdAt` ON `communicator_history` (`conversationId`, `createdAt`)")
        // Unlike backendId, clientMessageId is indexed without uniqueness, so duplicate client ids
        // are accepted by the database.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_communicator_history_clientMessageId` ON `communicator_history` (`clientMessageId`)")
        // Records usage charges with a non-null local createdAt and an optional syncedAt.
        // backendEventId is nullable, so events not yet known to the server can be stored before
        // one is assigned.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `billing_usage_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `backendEventId` INTEGER, `walletScope` TEXT NOT NULL, `featureKey` TEXT NOT NULL, `featureTitle` TEXT, `amount` INTEGER NOT NULL, `tokensUsed` INTEGER NOT NULL, `tokenBalanceAfter` INTEGER, `source` TEXT NOT NULL, `groupTitle` TEXT, `detailJson` TEXT, `createdAt` INTEGER NOT NULL, `syncedAt` INTEGER)")
        // Uniqueness applies only to non-null backendEventId values: many unsynced rows may hold
        // NULL, but the same server event id cannot be stored twice.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_billing_usage_events_backendEventId` ON `billing_usage_events` (`backendEventId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_billing_usage_events_walletScope` ON `billing_usage_events` (`walletScope`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_billing_usage_events_featureKey` ON `billing_usage_events` (`featureKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_billing_usage_events_createdAt` ON `billing_usage_events` (`createdAt`)")
        // The id is given by the inserter rather than by AUTOINCREMENT. groupId, like every other
        // groupId here, is not tied to workspace_groups by a foreign key. participantsJson keeps
        // participants as one text value next to the separate conversation_participants table, and
        // nothing in the schema keeps the two in step.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`id` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `identityKey` TEXT NOT NULL, `createdById` INTEGER, `lastMessageAt` INTEGER, `createdAt` INTEGER, `updatedAt` INTEGER, `deletedAt` INTEGER, `title` TEXT NOT NULL, `avatarUrl` TEXT, `canPost` INTEGER NOT NULL, `unreadCount` INTEGER NOT NULL, `lastMessageText` TEXT NOT NULL, `participantsJson` TEXT, `inList` INTEGER NOT NULL, `virtualInterlocutor` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_groupId` ON `conversations` (`groupId`)")
        // The pair (groupId, kind) serves lookups of one kind of conversation inside one group.
        // The single-column groupId index next to it covers the same leading column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_groupId_kind` ON `conversations` (`groupId`, `kind`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversations_lastMessageAt` ON `conversations` (`lastMessageAt`)")
        // conversationId is NOT NULL but has no foreign key, so deleting a conversation row leaves
        // its participant rows in place unless the deleting code removes them itself.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversation_participants` (`id` INTEGER NOT NULL, `conversationId` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `profileId` INTEGER NOT NULL, `profileName` TEXT NOT NULL, `profilePhotoUrl` TEXT, `participantKind` TEXT NOT NULL, `notificationsEnabled` INTEGER NOT NULL, `lastReadHistoryId` INTEGER, `joinedAt` INTEGER, `leftAt` INTEGER, `createdAt` INTEGER, `updatedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_participants_groupId` ON `conversation_participants` (`groupId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_participants_conversationId` ON `conversation_participants` (`conversationId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_conversation_participants_profileId` ON `conversation_participants` (`profileId`)")
        // Per-profile settings within a group. The voice columns are all nullable, so a row can
        // exist before any voice is chosen.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messenger_participant_settings` (`id` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `profileId` INTEGER NOT NULL, `displayName` TEXT NOT NULL, `groupConversationMember` INTEGER NOT NULL, `voiceProvider` TEXT, `voiceId` TEXT, `browserVoice` TEXT, `assignedById` INTEGER, `createdAt` INTEGER, `updatedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messenger_participant_settings_groupId` ON `messenger_participant_settings` (`groupId`)")
        // Uniqueness on the pair means a profile has at most one settings row per group: (group 1,
        // profile 5) may appear once, and (group 2, profile 5) is still allowed.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messenger_participant_settings_groupId_profileId` ON `messenger_participant_settings` (`groupId`, `profileId`)")
        // historyId and participantId are NOT NULL but not linked by foreign keys, so a receipt
        // can outlive the history row it refers to. deliveredAt and readAt are nullable and stay
        // NULL until set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_receipts` (`id` INTEGER NOT NULL, `groupId` INTEGER NOT NULL, `conversationId` INTEGER, `historyId` INTEGER NOT NULL, `participantId` INTEGER NOT NULL, `participantProfileId` INTEGER, `deliveredAt` INTEGER, `readAt` INTEGER, `updatedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_receipts_groupId` ON `message_receipts` (`groupId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_receipts_conversationId` ON `message_receipts` (`conversationId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_message_receipts_historyId` ON `message_receipts` (`historyId`)")
        // Room keeps its identity hash in this small table and reads it back when the database
        // opens, to detect a file built for a different schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with a fixed id keeps a single row, so re-running creation overwrites
        // the hash instead of adding a second entry.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '911c34813368603d66078f0d84b2a899')")
      }

      // Used when Room wipes the schema, for example on a destructive fallback. Indexes vanish
      // with their tables. room_master_table is not dropped, so its stored hash remains until
      // createAllTables replaces it.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `workspace_groups`")
        connection.execSQL("DROP TABLE IF EXISTS `cards`")
        connection.execSQL("DROP TABLE IF EXISTS `categories`")
        connection.execSQL("DROP TABLE IF EXISTS `sets`")
        connection.execSQL("DROP TABLE IF EXISTS `set_category_cross_ref`")
        connection.execSQL("DROP TABLE IF EXISTS `set_card_cross_ref`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox_events`")
        connection.execSQL("DROP TABLE IF EXISTS `communicator_history`")
        connection.execSQL("DROP TABLE IF EXISTS `billing_usage_events`")
        connection.execSQL("DROP TABLE IF EXISTS `conversations`")
        connection.execSQL("DROP TABLE IF EXISTS `conversation_participants`")
        connection.execSQL("DROP TABLE IF EXISTS `messenger_participant_settings`")
        connection.execSQL("DROP TABLE IF EXISTS `message_receipts`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Removes full-text-search sync triggers before a migration runs. None of these tables is an
      // FTS table, which matches the empty shadow-table map given to the invalidation tracker.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing extra happens on first creation; all schema work is in createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // No repair or seeding runs after migrations; validation alone decides whether the migrated
      // schema is accepted.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in creation order, builds the expected columns, foreign keys and indexes,
      // reads the real ones from the file, and returns a failure at the first table that differs,
      // so later tables are not checked. The message names the table and its entity class and
      // prints both descriptions. Success comes back only after all thirteen tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsWorkspaceGroups: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are the name, the SQL type, the not-null flag, the position in the
        // primary key (1-based, 0 when the column is not part of the key), the default value, and
        // where the column came from. id is the sole key column here, so its position is 1.
        _columnsWorkspaceGroups.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceGroups.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceGroups.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceGroups.put("lastOpenedAt", TableInfo.Column("lastOpenedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceGroups.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceGroups.put("serverGroupId", TableInfo.Column("serverGroupId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkspaceGroups.put("autoCreated", TableInfo.Column("autoCreated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set means the check expects workspace_groups to have no foreign keys, so adding
        // a REFERENCES clause to its CREATE statement alone would fail validation.
        val _foreignKeysWorkspaceGroups: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkspaceGroups: MutableSet<TableInfo.Index> = mutableSetOf()
        // The Index arguments are the name, the unique flag, the column list and one sort order
        // per column; the unique flag is false for all three indexes on workspace_groups.
        _indicesWorkspaceGroups.add(TableInfo.Index("index_workspace_groups_deletedAt", false, listOf("deletedAt"), listOf("ASC")))
        _indicesWorkspaceGroups.add(TableInfo.Index("index_workspace_groups_lastOpenedAt", false, listOf("lastOpenedAt"), listOf("ASC")))
        _indicesWorkspaceGroups.add(TableInfo.Index("index_workspace_groups_serverGroupId", false, listOf("serverGroupId"), listOf("ASC")))
        val _infoWorkspaceGroups: TableInfo = TableInfo("workspace_groups", _columnsWorkspaceGroups, _foreignKeysWorkspaceGroups, _indicesWorkspaceGroups)
        // read inspects the table as it exists in the opened file. A missing table yields a
        // description with no columns, which cannot equal the expected one.
        val _existingWorkspaceGroups: TableInfo = read(connection, "workspace_groups")
        // Equality covers the table name, the columns, the foreign keys and the indexes, so a
        // changed nullability, key position or index name in either direction counts as a
        // mismatch.
        if (!_infoWorkspaceGroups.equals(_existingWorkspaceGroups)) {
          // trimMargin strips each line up to its bar character, giving a message with the table
          // and class on the first line, then Expected: followed by the expected description, a
          // blank line, then Found: followed by the actual one.
          return RoomOpenDelegate.ValidationResult(false, """
              |workspace_groups(com.example.govori.data.GroupEntity).
              | Expected:
              |""".trimMargin() + _infoWorkspaceGroups + """
              |
              | Found:
              |""".trimMargin() + _existingWorkspaceGroups)
        }
        // The card columns must list the same nullability and types as the CREATE statement: for
        // example createdAt is TEXT and nullable here, so declaring it INTEGER in only one of the
        // two places breaks the open.
        val _columnsCards: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCards.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("eventLink", TableInfo.Column("eventLink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("bgColor", TableInfo.Column("bgColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("bgClass", TableInfo.Column("bgClass", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("textColor", TableInfo.Column("textColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("textClass", TableInfo.Column("textClass", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("borderWidth", TableInfo.Column("borderWidth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("imagePath", TableInfo.Column("imagePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("thumbPath", TableInfo.Column("thumbPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("audioPath", TableInfo.Column("audioPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("categoryId", TableInfo.Column("categoryId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("usageCount", TableInfo.Column("usageCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("lastUsedAt", TableInfo.Column("lastUsedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("boost", TableInfo.Column("boost", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("backendId", TableInfo.Column("backendId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("unavailableNow", TableInfo.Column("unavailableNow", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("deletedAt", TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCards.put("syncVersion", TableInfo.Column("syncVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCards: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, the child columns and the parent columns, matching categoryId to categories.id
        // with SET NULL and NO ACTION.
        _foreignKeysCards.add(TableInfo.ForeignKey("categories", "SET NULL", "NO ACTION", listOf("categoryId"), listOf("id")))
        // Seven card indexes are expected; an index created by hand in the file but missing here
        // also makes the comparison fail.
        val _indicesCards: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCards.add(TableInfo.Index("index_cards_groupId", false, listOf("groupId"), listOf("ASC")))
        _indicesCards.add(TableInfo.Index("index_cards_categoryId", false, listOf("categoryId"), listOf("ASC")))
        _indicesCards.add(TableInfo.Index("index_cards_sortOrder", false, listOf("sortOrder"), listOf("ASC")))
        _indicesCards.add(TableInfo.Index("index_cards_usageCount", false, listOf("usageCount"), listOf("ASC")))
        _indicesCards.add(TableInfo.Index("index_cards_lastUsedAt", false, listOf("lastUsedAt"), listOf("ASC")))
        _indicesCards.add(TableInfo.Index("index_cards_name", false, listOf("name"), listOf("ASC")))
        _indicesCards.add(TableInfo.Index("index_cards_deletedAt", false, listOf("deletedAt"), listOf("ASC")))
        val _infoCards: TableInfo = TableInfo("cards", _columnsCards, _foreignKeysCards, _indicesCards)
        val _existingCards: TableInfo = read(connection, "cards")
        if (!_infoCards.equals(_existingCards)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cards(com.example.govori.data.CardEntity).
              | Expected:
              |""".trimMargin() + _infoCards + """
              |
              | Found:
              |""".trimMargin() + _existingCards)
        }
        // categories is expected to have no foreign keys at all, including on parentId, which
        // matches its CREATE statement.
        val _columnsCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCategories.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("bgColor", TableInfo.Column("bgColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("bgClass", TableInfo.Column("bgClass", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("textColor", TableInfo.Column("textColor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("textClass", TableInfo.Column("textClass", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("borderWidth", TableInfo.Column("borderWidth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("boost", TableInfo.Column("boost", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("parentId", TableInfo.Column("parentId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("backendId", TableInfo.Column("backendId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("deletedAt", TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("syncVersion", TableInfo.Column("syncVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCategories.add(TableInfo.Index("index_categories_groupId", false, listOf("groupId"), listOf("ASC")))
        _indicesCategories.add(TableInfo.Index("index_categories_parentId", false, listOf("parentId"), listOf("ASC")))
        _indicesCategories.add(TableInfo.Index("index_categories_deletedAt", false, listOf("deletedAt"), listOf("ASC")))
        val _infoCategories: TableInfo = TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories)
        val _existingCategories: TableInfo = read(connection, "categories")
        if (!_infoCategories.equals(_existingCategories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |categories(com.example.govori.data.CategoryEntity).
              | Expected:
              |""".trimMargin() + _infoCategories + """
              |
              | Found:
              |""".trimMargin() + _existingCategories)
        }
        // The sets check expects showDisabledCardsOverride and clickCardBehavior as nullable and
        // every flag column as NOT NULL INTEGER, matching the CREATE statement column for column.
        val _columnsSets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSets.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("backendId", TableInfo.Column("backendId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("showCategoriesOnMainScreen", TableInfo.Column("showCategoriesOnMainScreen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("showDisabledCards", TableInfo.Column("showDisabledCards", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("showDisabledCardsOverride", TableInfo.Column("showDisabledCardsOverride", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("enableSwipesOnMain", TableInfo.Column("enableSwipesOnMain", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("clickCardBehavior", TableInfo.Column("clickCardBehavior", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("deletedAt", TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSets.put("syncVersion", TableInfo.Column("syncVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSets: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSets.add(TableInfo.Index("index_sets_groupId", false, listOf("groupId"), listOf("ASC")))
        _indicesSets.add(TableInfo.Index("index_sets_deletedAt", false, listOf("deletedAt"), listOf("ASC")))
        val _infoSets: TableInfo = TableInfo("sets", _columnsSets, _foreignKeysSets, _indicesSets)
        val _existingSets: TableInfo = read(connection, "sets")
        if (!_infoSets.equals(_existingSets)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sets(com.example.govori.data.SetEntity).
              | Expected:
              |""".trimMargin() + _infoSets + """
              |
              | Found:
              |""".trimMargin() + _existingSets)
        }
        // The key positions 1 and 2 encode the composite primary key order, setId first and
        // categoryId second. Swapping them would describe PRIMARY KEY(categoryId, setId) and no
        // longer match the table.
        val _columnsSetCategoryCrossRef: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSetCategoryCrossRef.put("setId", TableInfo.Column("setId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCategoryCrossRef.put("categoryId", TableInfo.Column("categoryId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCategoryCrossRef.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCategoryCrossRef.put("boost", TableInfo.Column("boost", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCategoryCrossRef.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCategoryCrossRef.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCategoryCrossRef.put("deletedAt", TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCategoryCrossRef.put("syncVersion", TableInfo.Column("syncVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSetCategoryCrossRef: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Both cross-reference foreign keys expect CASCADE on delete; a table created with a
        // different action, such as SET NULL, would be reported as a mismatch.
        _foreignKeysSetCategoryCrossRef.add(TableInfo.ForeignKey("sets", "CASCADE", "NO ACTION", listOf("setId"), listOf("id")))
        _foreignKeysSetCategoryCrossRef.add(TableInfo.ForeignKey("categories", "CASCADE", "NO ACTION", listOf("categoryId"), listOf("id")))
        val _indicesSetCategoryCrossRef: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSetCategoryCrossRef.add(TableInfo.Index("index_set_category_cross_ref_setId", false, listOf("setId"), listOf("ASC")))
        _indicesSetCategoryCrossRef.add(TableInfo.Index("index_set_category_cross_ref_categoryId", false, listOf("categoryId"), listOf("ASC")))
        _indicesSetCategoryCrossRef.add(TableInfo.Index("index_set_category_cross_ref_deletedAt", false, listOf("deletedAt"), listOf("ASC")))
        val _infoSetCategoryCrossRef: TableInfo = TableInfo("set_category_cross_ref", _columnsSetCategoryCrossRef, _foreignKeysSetCategoryCrossRef, _indicesSetCategoryCrossRef)
        val _existingSetCategoryCrossRef: TableInfo = read(connection, "set_category_cross_ref")
        if (!_infoSetCategoryCrossRef.equals(_existingSetCategoryCrossRef)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |set_category_cross_ref(com.example.govori.data.SetCategoryCrossRef).
              | Expected:
              |""".trimMargin() + _infoSetCategoryCrossRef + """
              |
              | Found:
              |""".trimMargin() + _existingSetCategoryCrossRef)
        }
        // As with the category links, setId and cardId hold key positions 1 and 2, and sortOrder
        // and lastUsedAt are the only nullable non-key integer columns.
        val _columnsSetCardCrossRef: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSetCardCrossRef.put("setId", TableInfo.Column("setId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCardCrossRef.put("cardId", TableInfo.Column("cardId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCardCrossRef.put("unavailableInSet", TableInfo.Column("unavailableInSet", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCardCrossRef.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCardCrossRef.put("boost", TableInfo.Column("boost", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCardCrossRef.put("usageCount", TableInfo.Column("usageCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCardCrossRef.put("lastUsedAt", TableInfo.Column("lastUsedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCardCrossRef.put("createdAt", TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCardCrossRef.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCardCrossRef.put("deletedAt", TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSetCardCrossRef.put("syncVersion", TableInfo.Column("syncVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSetCardCrossRef: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The two cascading keys point at sets.id and cards.id; order inside the set does not
        // matter because it is compared as a set.
        _foreignKeysSetCardCrossRef.add(TableInfo.ForeignKey("sets", "CASCADE", "NO ACTION", listOf("setId"), listOf("id")))
        _foreignKeysSetCardCrossRef.add(TableInfo.ForeignKey("cards", "CASCADE", "NO ACTION", listOf("cardId"), listOf("id")))
        val _indicesSetCardCrossRef: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSetCardCrossRef.add(TableInfo.Index("index_set_card_cross_ref_setId", false, listOf("setId"), listOf("ASC")))
        _indicesSetCardCrossRef.add(TableInfo.Index("index_set_card_cross_ref_cardId", false, listOf("cardId"), listOf("ASC")))
        _indicesSetCardCrossRef.add(TableInfo.Index("index_set_card_cross_ref_deletedAt", false, listOf("deletedAt"), listOf("ASC")))
        val _infoSetCardCrossRef: TableInfo = TableInfo("set_card_cross_ref", _columnsSetCardCrossRef, _foreignKeysSetCardCrossRef, _indicesSetCardCrossRef)
        val _existingSetCardCrossRef: TableInfo = read(connection, "set_card_cross_ref")
        if (!_infoSetCardCrossRef.equals(_existingSetCardCrossRef)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |set_card_cross_ref(com.example.govori.data.SetCardCrossRef).
              | Expected:
              |""".trimMargin() + _infoSetCardCrossRef + """
              |
              | Found:
              |""".trimMargin() + _existingSetCardCrossRef)
        }
        // The outbox check expects exactly one index, on groupId, and no foreign keys, mirroring
        // its CREATE statement.
        val _columnsOutboxEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutboxEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxEvents.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxEvents.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxEvents.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxEvents.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxEvents.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxEvents.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxEvents.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutboxEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutboxEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOutboxEvents.add(TableInfo.Index("index_outbox_events_groupId", false, listOf("groupId"), listOf("ASC")))
        val _infoOutboxEvents: TableInfo = TableInfo("outbox_events", _columnsOutboxEvents, _foreignKeysOutboxEvents, _indicesOutboxEvents)
        val _existingOutboxEvents: TableInfo = read(connection, "outbox_events")
        if (!_infoOutboxEvents.equals(_existingOutboxEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox_events(com.example.govori.data.OutboxEventEntity).
              | Expected:
              |""".trimMargin() + _infoOutboxEvents + """
              |
              | Found:
              |""".trimMargin() + _existingOutboxEvents)
        }
        // The history check lists all twenty-seven columns; adding a column to the CREATE
        // statement without adding it here, or the reverse, fails validation for any database
        // created afterwards.
        val _columnsCommunicatorHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCommunicatorHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("backendId", TableInfo.Column("backendId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("setId", TableInfo.Column("setId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("isPhrase", TableInfo.Column("isPhrase", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("isLlmGenerated", TableInfo.Column("isLlmGenerated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("isManuallyEdited", TableInfo.Column("isManuallyEdited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("cardIdsCsv", TableInfo.Column("cardIdsCsv", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("localPending", TableInfo.Column("localPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("historySource", TableInfo.Column("historySource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("channel", TableInfo.Column("channel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("sender", TableInfo.Column("sender", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("comboKey", TableInfo.Column("comboKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("cardsSnapshot", TableInfo.Column("cardsSnapshot", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("quickReplies", TableInfo.Column("quickReplies", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("deliveredAt", TableInfo.Column("deliveredAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("conversationId", TableInfo.Column("conversationId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("senderProfileId", TableInfo.Column("senderProfileId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("createdByAccountId", TableInfo.Column("createdByAccountId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("clientMessageId", TableInfo.Column("clientMessageId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("inReplyToId", TableInfo.Column("inReplyToId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("inReplyToLocalId", TableInfo.Column("inReplyToLocalId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommunicatorHistory.put("inputMode", TableInfo.Column("inputMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCommunicatorHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCommunicatorHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        // The true flag marks the backendId index as unique. It must agree with the CREATE UNIQUE
        // INDEX statement, or an existing file reports a mismatch.
        _indicesCommunicatorHistory.add(TableInfo.Index("index_communicator_history_backendId", true, listOf("backendId"), listOf("ASC")))
        _indicesCommunicatorHistory.add(TableInfo.Index("index_communicator_history_createdAt", false, listOf("createdAt"), listOf("ASC")))
        _indicesCommunicatorHistory.add(TableInfo.Index("index_communicator_history_isPhrase", false, listOf("isPhrase"), listOf("ASC")))
        _indicesCommunicatorHistory.add(TableInfo.Index("index_communicator_history_localPending", false, listOf("localPending"), listOf("ASC")))
        // Multi-column indexes give one sort order per column, so the order list has the same
        // length as the column list, two entries each here.
        _indicesCommunicatorHistory.add(TableInfo.Index("index_communicator_history_channel_id", false, listOf("channel", "id"), listOf("ASC", "ASC")))
        _indicesCommunicatorHistory.add(TableInfo.Index("index_communicator_history_comboKey", false, listOf("comboKey"), listOf("ASC")))
        _indicesCommunicatorHistory.add(TableInfo.Index("index_communicator_history_groupId", false, listOf("groupId"), listOf("ASC")))
        _indicesCommunicatorHistory.add(TableInfo.Index("index_communicator_history_conversationId_createdAt", false, listOf("conversationId", "createdAt"), listOf("ASC", "ASC")))
        _indicesCommunicatorHistory.add(TableInfo.Index("index_communicator_history_clientMessageId", false, listOf("clientMessageId"), listOf("ASC")))
        val _infoCommunicatorHistory: TableInfo = TableInfo("communicator_history", _columnsCommunicatorHistory, _foreignKeysCommunicatorHistory, _indicesCommunicatorHistory)
        val _existingCommunicatorHistory: TableInfo = read(connection, "communicator_history")
        if (!_infoCommunicatorHistory.equals(_existingCommunicatorHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |communicator_history(com.example.govori.data.CommunicatorHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoCommunicatorHistory + """
              |
              | Found:
              |""".trimMargin() + _existingCommunicatorHistory)
        }
        // Billing events expect no foreign keys and four indexes, with uniqueness only on
        // backendEventId.
        val _columnsBillingUsageEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBillingUsageEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingUsageEvents.put("backendEventId", TableInfo.Column("backendEventId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingUsageEvents.put("walletScope", TableInfo.Column("walletScope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingUsageEvents.put("featureKey", TableInfo.Column("featureKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingUsageEvents.put("featureTitle", TableInfo.Column("featureTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingUsageEvents.put("amount", TableInfo.Column("amount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingUsageEvents.put("tokensUsed", TableInfo.Column("tokensUsed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingUsageEvents.put("tokenBalanceAfter", TableInfo.Column("tokenBalanceAfter", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingUsageEvents.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingUsageEvents.put("groupTitle", TableInfo.Column("groupTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingUsageEvents.put("detailJson", TableInfo.Column("detailJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingUsageEvents.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBillingUsageEvents.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBillingUsageEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBillingUsageEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        // Only this billing index carries the unique flag, matching the single CREATE UNIQUE INDEX
        // issued for billing_usage_events.
        _indicesBillingUsageEvents.add(TableInfo.Index("index_billing_usage_events_backendEventId", true, listOf("backendEventId"), listOf("ASC")))
        _indicesBillingUsageEvents.add(TableInfo.Index("index_billing_usage_events_walletScope", false, listOf("walletScope"), listOf("ASC")))
        _indicesBillingUsageEvents.add(TableInfo.Index("index_billing_usage_events_featureKey", false, listOf("featureKey"), listOf("ASC")))
        _indicesBillingUsageEvents.add(TableInfo.Index("index_billing_usage_events_createdAt", false, listOf("createdAt"), listOf("ASC")))
        val _infoBillingUsageEvents: TableInfo = TableInfo("billing_usage_events", _columnsBillingUsageEvents, _foreignKeysBillingUsageEvents, _indicesBillingUsageEvents)
        val _existingBillingUsageEvents: TableInfo = read(connection, "billing_usage_events")
        if (!_infoBillingUsageEvents.equals(_existingBillingUsageEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |billing_usage_events(com.example.govori.data.BillingUsageEventEntity).
              | Expected:
              |""".trimMargin() + _infoBillingUsageEvents + """
              |
              | Found:
              |""".trimMargin() + _existingBillingUsageEvents)
        }
        // conversations expects its id as key position 1 with no AUTOINCREMENT. Validation does
        // not compare AUTOINCREMENT, so the key position and nullability are what must agree.
        val _columnsConversations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConversations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("identityKey", TableInfo.Column("identityKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("createdById", TableInfo.Column("createdById", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastMessageAt", TableInfo.Column("lastMessageAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("avatarUrl", TableInfo.Column("avatarUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("canPost", TableInfo.Column("canPost", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("lastMessageText", TableInfo.Column("lastMessageText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("participantsJson", TableInfo.Column("participantsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("inList", TableInfo.Column("inList", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversations.put("virtualInterlocutor", TableInfo.Column("virtualInterlocutor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesConversations.add(TableInfo.Index("index_conversations_groupId", false, listOf("groupId"), listOf("ASC")))
        _indicesConversations.add(TableInfo.Index("index_conversations_groupId_kind", false, listOf("groupId", "kind"), listOf("ASC", "ASC")))
        _indicesConversations.add(TableInfo.Index("index_conversations_lastMessageAt", false, listOf("lastMessageAt"), listOf("ASC")))
        val _infoConversations: TableInfo = TableInfo("conversations", _columnsConversations, _foreignKeysConversations, _indicesConversations)
        val _existingConversations: TableInfo = read(connection, "conversations")
        if (!_infoConversations.equals(_existingConversations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |conversations(com.example.govori.data.ConversationEntity).
              | Expected:
              |""".trimMargin() + _infoConversations + """
              |
              | Found:
              |""".trimMargin() + _existingConversations)
        }
        // Participant rows expect conversationId, groupId and profileId all NOT NULL and indexed
        // separately, with no foreign keys.
        val _columnsConversationParticipants: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsConversationParticipants.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationParticipants.put("conversationId", TableInfo.Column("conversationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationParticipants.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationParticipants.put("profileId", TableInfo.Column("profileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationParticipants.put("profileName", TableInfo.Column("profileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationParticipants.put("profilePhotoUrl", TableInfo.Column("profilePhotoUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationParticipants.put("participantKind", TableInfo.Column("participantKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationParticipants.put("notificationsEnabled", TableInfo.Column("notificationsEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationParticipants.put("lastReadHistoryId", TableInfo.Column("lastReadHistoryId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationParticipants.put("joinedAt", TableInfo.Column("joinedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationParticipants.put("leftAt", TableInfo.Column("leftAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationParticipants.put("createdAt", TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationParticipants.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConversationParticipants: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversationParticipants: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesConversationParticipants.add(TableInfo.Index("index_conversation_participants_groupId", false, listOf("groupId"), listOf("ASC")))
        _indicesConversationParticipants.add(TableInfo.Index("index_conversation_participants_conversationId", false, listOf("conversationId"), listOf("ASC")))
        _indicesConversationParticipants.add(TableInfo.Index("index_conversation_participants_profileId", false, listOf("profileId"), listOf("ASC")))
        val _infoConversationParticipants: TableInfo = TableInfo("conversation_participants", _columnsConversationParticipants, _foreignKeysConversationParticipants, _indicesConversationParticipants)
        val _existingConversationParticipants: TableInfo = read(connection, "conversation_participants")
        if (!_infoConversationParticipants.equals(_existingConversationParticipants)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |conversation_participants(com.example.govori.data.ConversationParticipantEntity).
              | Expected:
              |""".trimMargin() + _infoConversationParticipants + """
              |
              | Found:
              |""".trimMargin() + _existingConversationParticipants)
        }
        // The settings check expects two indexes on groupId: a plain one alone and a unique one
        // paired with profileId.
        val _columnsMessengerParticipantSettings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessengerParticipantSettings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessengerParticipantSettings.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessengerParticipantSettings.put("profileId", TableInfo.Column("profileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessengerParticipantSettings.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessengerParticipantSettings.put("groupConversationMember", TableInfo.Column("groupConversationMember", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessengerParticipantSettings.put("voiceProvider", TableInfo.Column("voiceProvider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessengerParticipantSettings.put("voiceId", TableInfo.Column("voiceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessengerParticipantSettings.put("browserVoice", TableInfo.Column("browserVoice", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessengerParticipantSettings.put("assignedById", TableInfo.Column("assignedById", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessengerParticipantSettings.put("createdAt", TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessengerParticipantSettings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessengerParticipantSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessengerParticipantSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessengerParticipantSettings.add(TableInfo.Index("index_messenger_participant_settings_groupId", false, listOf("groupId"), listOf("ASC")))
        // The unique flag with the ordered pair groupId then profileId must match the CREATE
        // UNIQUE INDEX statement exactly, including column order.
        _indicesMessengerParticipantSettings.add(TableInfo.Index("index_messenger_participant_settings_groupId_profileId", true, listOf("groupId", "profileId"), listOf("ASC", "ASC")))
        val _infoMessengerParticipantSettings: TableInfo = TableInfo("messenger_participant_settings", _columnsMessengerParticipantSettings, _foreignKeysMessengerParticipantSettings, _indicesMessengerParticipantSettings)
        val _existingMessengerParticipantSettings: TableInfo = read(connection, "messenger_participant_settings")
        if (!_infoMessengerParticipantSettings.equals(_existingMessengerParticipantSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messenger_participant_settings(com.example.govori.data.MessengerParticipantSettingsEntity).
              | Expected:
              |""".trimMargin() + _infoMessengerParticipantSettings + """
              |
              | Found:
              |""".trimMargin() + _existingMessengerParticipantSettings)
        }
        // message_receipts is the last table checked; reaching its comparison means the twelve
        // tables before it already matched.
        val _columnsMessageReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessageReceipts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReceipts.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReceipts.put("conversationId", TableInfo.Column("conversationId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReceipts.put("historyId", TableInfo.Column("historyId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReceipts.put("participantId", TableInfo.Column("participantId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReceipts.put("participantProfileId", TableInfo.Column("participantProfileId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReceipts.put("deliveredAt", TableInfo.Column("deliveredAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReceipts.put("readAt", TableInfo.Column("readAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageReceipts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessageReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessageReceipts.add(TableInfo.Index("index_message_receipts_groupId", false, listOf("groupId"), listOf("ASC")))
        _indicesMessageReceipts.add(TableInfo.Index("index_message_receipts_conversationId", false, listOf("conversationId"), listOf("ASC")))
        _indicesMessageReceipts.add(TableInfo.Index("index_message_receipts_historyId", false, listOf("historyId"), listOf("ASC")))
        val _infoMessageReceipts: TableInfo = TableInfo("message_receipts", _columnsMessageReceipts, _foreignKeysMessageReceipts, _indicesMessageReceipts)
        val _existingMessageReceipts: TableInfo = read(connection, "message_receipts")
        if (!_infoMessageReceipts.equals(_existingMessageReceipts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |message_receipts(com.example.govori.data.MessageReceiptEntity).
              | Expected:
              |""".trimMargin() + _infoMessageReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingMessageReceipts)
        }
        // Reached only when every table compared equal; the null message signals no error to
        // report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Room keeps the returned delegate and calls its hooks during creation, migration and each
    // open.
    return _openDelegate
  }

  /**
   * Room observes changes on exactly the tables named here. A table omitted from the list would
   * not notify observers when its rows change. There are no FTS shadow tables and no views, so
   * both maps stay empty.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "workspace_groups", "cards", "categories", "sets", "set_category_cross_ref", "set_card_cross_ref", "outbox_events", "communicator_history", "billing_usage_events", "conversations", "conversation_participants", "messenger_participant_settings", "message_receipts")
  }

  /**
   * Deletes the rows of all thirteen tables but keeps their structure. The true flag tells Room
   * the schema has foreign keys, as cards and both cross-reference tables do, so it takes those
   * constraints into account while emptying tables listed in this order.
   */
  public override fun clearAllTables() {
    super.performClear(true, "workspace_groups", "cards", "categories", "sets", "set_category_cross_ref", "set_card_cross_ref", "outbox_events", "communicator_history", "billing_usage_events", "conversations", "conversation_participants", "messenger_participant_settings", "message_receipts")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation says it needs, so Room can
   * check at build time that every required converter was supplied; a DAO missing from this map
   * would not be checked.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CardDao::class, CardDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CommunicatorHistoryDao::class, CommunicatorHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CategoryDao::class, CategoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SetDao::class, SetDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OutboxDao::class, OutboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BillingUsageEventDao::class, BillingUsageEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessengerDao::class, MessengerDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no automatic migration needs a specification object.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations are produced, so moving an older file to version 7 relies only on
   * migrations registered elsewhere.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the shared GroupDao, building it on the first call.
   */
  public override fun groupDao(): GroupDao = _groupDao.value

  /**
   * Returns the shared CardDao, building it on the first call.
   */
  public override fun cardDao(): CardDao = _cardDao.value

  /**
   * Returns the shared CommunicatorHistoryDao, building it on the first call.
   */
  public override fun communicatorHistoryDao(): CommunicatorHistoryDao = _communicatorHistoryDao.value

  /**
   * Returns the shared CategoryDao, building it on the first call.
   */
  public override fun categoryDao(): CategoryDao = _categoryDao.value

  /**
   * Returns the shared SetDao, building it on the first call.
   */
  public override fun setDao(): SetDao = _setDao.value

  /**
   * Returns the shared OutboxDao, building it on the first call.
   */
  public override fun outboxDao(): OutboxDao = _outboxDao.value

  /**
   * Returns the shared BillingUsageEventDao, building it on the first call.
   */
  public override fun billingUsageEventDao(): BillingUsageEventDao = _billingUsageEventDao.value

  /**
   * Returns the shared MessengerDao, building it on the first call.
   */
  public override fun messengerDao(): MessengerDao = _messengerDao.value
}
