/*
 * Implements MessengerDao on a Room database for four tables: conversations,
 * conversation_participants, messenger_participant_settings and message_receipts. Writes go
 * through one of four insert adapters built in init. Each adapter binds an entity's fields, in
 * column order, into an INSERT OR REPLACE statement. Other writes use single UPDATE or DELETE
 * statements. One-shot reads run through performSuspending, and the observe methods wrap the same
 * kind of query in createFlow, so the row or list is queried again whenever a named table is
 * written. Every read maps columns to an entity, turning stored 0/1 integers into booleans and SQL
 * NULL into Kotlin null. The two group-wide operations at the end run the interface's own default
 * bodies inside one transaction.
 */
package com.example.govori.data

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
 * Takes the RoomDatabase that every method runs against. The database and the four insert adapters
 * are assigned once in init and never reassigned, and no method keeps other state between calls.
 * The companion reports no type converters, which fits the column types used here: integers, text
 * and 0/1 flags only.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class MessengerDao_Impl(
  __db: RoomDatabase,
) : MessengerDao {
  /**
   * Passed as the first argument to every performSuspending, createFlow and
   * performInTransactionSuspending call. Those helpers pick the connection and handle
   * transactions; no method here opens one itself.
   */
  private val __db: RoomDatabase

  /**
   * Writes whole ConversationEntity rows; upsertConversation is its only user.
   */
  private val __insertAdapterOfConversationEntity: EntityInsertAdapter<ConversationEntity>

  /**
   * Writes ConversationParticipantEntity rows; upsertParticipant is its only user.
   */
  private val __insertAdapterOfConversationParticipantEntity:
      EntityInsertAdapter<ConversationParticipantEntity>

  /**
   * Writes MessengerParticipantSettingsEntity rows; upsertParticipantSettings is its only user.
   */
  private val __insertAdapterOfMessengerParticipantSettingsEntity:
      EntityInsertAdapter<MessengerParticipantSettingsEntity>

  /**
   * Writes MessageReceiptEntity rows; upsertReceipt is its only user.
   */
  private val __insertAdapterOfMessageReceiptEntity: EntityInsertAdapter<MessageReceiptEntity>
  /**
   * The fields above are declared without initializers, so each must be assigned here exactly once
   * before any method can use it.
   */
  init {
    // Inside init, the bare name __db means the constructor parameter, so this. is needed to reach
    // the field of the same name.
    this.__db = __db
    this.__insertAdapterOfConversationEntity = object : EntityInsertAdapter<ConversationEntity>() {
      // With INSERT OR REPLACE, a row whose primary or unique key already exists is deleted by
      // SQLite and this one is inserted in its place. Every column therefore takes the entity's
      // value, nulls included; there is no partial update. The 17 placeholders are filled by
      // position, in the order of the column list.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `conversations` (`id`,`groupId`,`kind`,`identityKey`,`createdById`,`lastMessageAt`,`createdAt`,`updatedAt`,`deletedAt`,`title`,`avatarUrl`,`canPost`,`unreadCount`,`lastMessageText`,`participantsJson`,`inList`,`virtualInterlocutor`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Indices are 1-based and must follow the column list in createQuery. Adding or moving a
      // column means changing the SQL, the placeholder count and every later index together.
      // Non-null fields are bound directly. Each nullable field branches into bindNull or a typed
      // bind, because the typed bind methods take non-null values.
      protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
        // Int ids are widened to Long for bindLong; the read methods narrow them back with
        // toInt().
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.groupId.toLong())
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.identityKey)
        // The property is read once into a local, so the null check and the bind see the same
        // value.
        val _tmpCreatedById: Int? = entity.createdById
        if (_tmpCreatedById == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpCreatedById.toLong())
        }
        // Timestamps are already Long and are bound unchanged. A null lastMessageAt is stored as
        // SQL NULL, and the list queries' ORDER BY places such rows after every row that has a
        // timestamp.
        val _tmpLastMessageAt: Long? = entity.lastMessageAt
        if (_tmpLastMessageAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpLastMessageAt)
        }
        val _tmpCreatedAt: Long? = entity.createdAt
        if (_tmpCreatedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpCreatedAt)
        }
        val _tmpUpdatedAt: Long? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpUpdatedAt)
        }
        // observeConversations and getConversations only return rows where deletedAt is NULL.
        // Binding any value here hides the row from both, while getConversation and
        // getDeviceLocalConversations still return it.
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpDeletedAt)
        }
        // kind, identityKey, title and lastMessageText are non-null in the entity, so they are
        // bound with bindText and have no null branch.
        statement.bindText(10, entity.title)
        val _tmpAvatarUrl: String? = entity.avatarUrl
        if (_tmpAvatarUrl == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpAvatarUrl)
        }
        // Booleans are stored as the integers 1 and 0. Every reader below treats any nonzero value
        // as true.
        val _tmp: Int = if (entity.canPost) 1 else 0
        statement.bindLong(12, _tmp.toLong())
        statement.bindLong(13, entity.unreadCount.toLong())
        statement.bindText(14, entity.lastMessageText)
        val _tmpParticipantsJson: String? = entity.participantsJson
        if (_tmpParticipantsJson == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpParticipantsJson)
        }
        // observeConversations and getListedConversationIds only match inList = 1, and
        // hideConversationFromList sets this column to 0 without touching the rest of the row.
        val _tmp_1: Int = if (entity.inList) 1 else 0
        statement.bindLong(16, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.virtualInterlocutor) 1 else 0
        statement.bindLong(17, _tmp_2.toLong())
      }
    }
    this.__insertAdapterOfConversationParticipantEntity = object :
        EntityInsertAdapter<ConversationParticipantEntity>() {
      // 13 columns, in the order the bind calls below use. The OR REPLACE rule means an existing
      // participant row is overwritten whole, including leftAt and lastReadHistoryId.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `conversation_participants` (`id`,`conversationId`,`groupId`,`profileId`,`profileName`,`profilePhotoUrl`,`participantKind`,`notificationsEnabled`,`lastReadHistoryId`,`joinedAt`,`leftAt`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Same pattern as the conversation adapter: a fixed 1-based index per column, and a null
      // branch only for the nullable fields.
      protected override fun bind(statement: SQLiteStatement,
          entity: ConversationParticipantEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.conversationId.toLong())
        statement.bindLong(3, entity.groupId.toLong())
        statement.bindLong(4, entity.profileId.toLong())
        statement.bindText(5, entity.profileName)
        val _tmpProfilePhotoUrl: String? = entity.profilePhotoUrl
        if (_tmpProfilePhotoUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpProfilePhotoUrl)
        }
        statement.bindText(7, entity.participantKind)
        // notificationsEnabled becomes 1 or 0; reading it back uses != 0.
        val _tmp: Int = if (entity.notificationsEnabled) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        // A null lastReadHistoryId is stored as NULL, which the readers return as Kotlin null
        // rather than 0.
        val _tmpLastReadHistoryId: Int? = entity.lastReadHistoryId
        if (_tmpLastReadHistoryId == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpLastReadHistoryId.toLong())
        }
        val _tmpJoinedAt: Long? = entity.joinedAt
        if (_tmpJoinedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpJoinedAt)
        }
        // getParticipants, observeParticipants and getGroupParticipants all filter on leftAt IS
        // NULL. Binding any value here removes this participant from their results while the row
        // itself stays and getParticipantById still finds it.
        val _tmpLeftAt: Long? = entity.leftAt
        if (_tmpLeftAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLeftAt)
        }
        val _tmpCreatedAt: Long? = entity.createdAt
        if (_tmpCreatedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpCreatedAt)
        }
        val _tmpUpdatedAt: Long? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpUpdatedAt)
        }
      }
    }
    this.__insertAdapterOfMessengerParticipantSettingsEntity = object :
        EntityInsertAdapter<MessengerParticipantSettingsEntity>() {
      // 11 columns. The settings row is replaced whole, so a caller changing only the voice must
      // still pass the current displayName and the other fields, or they are overwritten.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `messenger_participant_settings` (`id`,`groupId`,`profileId`,`displayName`,`groupConversationMember`,`voiceProvider`,`voiceId`,`browserVoice`,`assignedById`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Indices 1 to 11 follow the column list in createQuery. Only groupConversationMember needs
      // a Boolean-to-integer step; the rest are ids, strings or Long timestamps.
      protected override fun bind(statement: SQLiteStatement,
          entity: MessengerParticipantSettingsEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.groupId.toLong())
        statement.bindLong(3, entity.profileId.toLong())
        statement.bindText(4, entity.displayName)
        // groupConversationMember is stored as 1 or 0, like the other flags in this file.
        val _tmp: Int = if (entity.groupConversationMember) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        // The three voice fields are independent nullable strings. Each null becomes SQL NULL on
        // its own, so any combination of set and unset voices can be stored.
        val _tmpVoiceProvider: String? = entity.voiceProvider
        if (_tmpVoiceProvider == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpVoiceProvider)
        }
        val _tmpVoiceId: String? = entity.voiceId
        if (_tmpVoiceId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpVoiceId)
        }
        val _tmpBrowserVoice: String? = entity.browserVoice
        if (_tmpBrowserVoice == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpBrowserVoice)
        }
        // A null assignedById is stored as NULL; a non-null one is widened to Long.
        val _tmpAssignedById: Int? = entity.assignedById
        if (_tmpAssignedById == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpAssignedById.toLong())
        }
        val _tmpCreatedAt: Long? = entity.createdAt
        if (_tmpCreatedAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpCreatedAt)
        }
        val _tmpUpdatedAt: Long? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpUpdatedAt)
        }
      }
    }
    this.__insertAdapterOfMessageReceiptEntity = object : EntityInsertAdapter<MessageReceiptEntity>()
        {
      // 9 columns, bound below in this order. Replacing a receipt row is how deliveredAt and
      // readAt change, since no UPDATE for receipts exists in this class.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `message_receipts` (`id`,`groupId`,`conversationId`,`historyId`,`participantId`,`participantProfileId`,`deliveredAt`,`readAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // conversationId and participantProfileId are the only nullable ids here; historyId and
      // participantId are always bound as numbers.
      protected override fun bind(statement: SQLiteStatement, entity: MessageReceiptEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.groupId.toLong())
        // A receipt with a NULL conversationId never matches the conversationId = ? filters of
        // getReceipts, the two summary queries or getReadHistoryIds, because a comparison with
        // NULL is never true.
        val _tmpConversationId: Int? = entity.conversationId
        if (_tmpConversationId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpConversationId.toLong())
        }
        statement.bindLong(4, entity.historyId.toLong())
        statement.bindLong(5, entity.participantId.toLong())
        // A NULL participantProfileId likewise keeps the receipt out of getReadHistoryIds, which
        // filters on this column.
        val _tmpParticipantProfileId: Int? = entity.participantProfileId
        if (_tmpParticipantProfileId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpParticipantProfileId.toLong())
        }
        // The summary queries count a receipt as delivered or read exactly when deliveredAt or
        // readAt is non-null, whatever the stored value.
        val _tmpDeliveredAt: Long? = entity.deliveredAt
        if (_tmpDeliveredAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDeliveredAt)
        }
        val _tmpReadAt: Long? = entity.readAt
        if (_tmpReadAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpReadAt)
        }
        val _tmpUpdatedAt: Long? = entity.updatedAt
        if (_tmpUpdatedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpUpdatedAt)
        }
      }
    }
  }

  /**
   * Runs the conversation adapter on a writable connection inside a transaction; the false and
   * true arguments are isReadOnly and inTransaction. Because of OR REPLACE, the call inserts new
   * conversations and overwrites existing ones alike, and it does not report which happened. Flows
   * watching conversations query again after the write.
   */
  public override suspend fun upsertConversation(conversation: ConversationEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConversationEntity.insert(_connection, conversation)
  }

  /**
   * Same write path for one participant row. Flows watching conversation_participants, such as
   * observeParticipants, query again afterwards.
   */
  public override suspend fun upsertParticipant(participant: ConversationParticipantEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConversationParticipantEntity.insert(_connection, participant)
  }

  /**
   * Writes one settings row through its adapter. observeGroupParticipantSettings re-emits for the
   * row's group after the write.
   */
  public override suspend
      fun upsertParticipantSettings(settings: MessengerParticipantSettingsEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessengerParticipantSettingsEntity.insert(_connection, settings)
  }

  /**
   * Replacing a receipt row changes the counts that observeReceiptSummaries emits for its
   * conversation.
   */
  public override suspend fun upsertReceipt(receipt: MessageReceiptEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageReceiptEntity.insert(_connection, receipt)
  }

  /**
   * Reads at most one conversation by id on a read-only connection without a transaction; the true
   * and false arguments are isReadOnly and inTransaction. Returns null when no row has this id.
   * Deleted and hidden rows are still returned, because only id is filtered.
   */
  public override suspend fun getConversation(id: Int): ConversationEntity? {
    // LIMIT 1 together with a single step() means only the first matching row is ever examined.
    val _sql: String = "SELECT * FROM conversations WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id.toLong())
        // SELECT * fixes no column order, so each index is looked up by name.
        // getColumnIndexOrThrow throws if a column is absent, which makes a schema that does not
        // match the entity fail before any value is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfCreatedById: Int = getColumnIndexOrThrow(_stmt, "createdById")
        val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfCanPost: Int = getColumnIndexOrThrow(_stmt, "canPost")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfLastMessageText: Int = getColumnIndexOrThrow(_stmt, "lastMessageText")
        val _columnIndexOfParticipantsJson: Int = getColumnIndexOrThrow(_stmt, "participantsJson")
        val _columnIndexOfInList: Int = getColumnIndexOrThrow(_stmt, "inList")
        val _columnIndexOfVirtualInterlocutor: Int = getColumnIndexOrThrow(_stmt,
            "virtualInterlocutor")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // toInt() keeps only the low 32 bits of the stored 64-bit value: a stored 4294967297
          // reads back as 1. Values written through the adapters came from Int, so they round-trip
          // unchanged.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpIdentityKey: String
          _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          val _tmpCreatedById: Int?
          if (_stmt.isNull(_columnIndexOfCreatedById)) {
            _tmpCreatedById = null
          } else {
            _tmpCreatedById = _stmt.getLong(_columnIndexOfCreatedById).toInt()
          }
          val _tmpLastMessageAt: Long?
          if (_stmt.isNull(_columnIndexOfLastMessageAt)) {
            _tmpLastMessageAt = null
          } else {
            _tmpLastMessageAt = _stmt.getLong(_columnIndexOfLastMessageAt)
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpCanPost: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanPost).toInt()
          // Any nonzero stored integer reads as true, so a stored 2 or -1 also gives canPost =
          // true.
          _tmpCanPost = _tmp != 0
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpLastMessageText: String
          _tmpLastMessageText = _stmt.getText(_columnIndexOfLastMessageText)
          val _tmpParticipantsJson: String?
          if (_stmt.isNull(_columnIndexOfParticipantsJson)) {
            _tmpParticipantsJson = null
          } else {
            _tmpParticipantsJson = _stmt.getText(_columnIndexOfParticipantsJson)
          }
          val _tmpInList: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInList).toInt()
          _tmpInList = _tmp_1 != 0
          val _tmpVirtualInterlocutor: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVirtualInterlocutor).toInt()
          _tmpVirtualInterlocutor = _tmp_2 != 0
          // Named arguments tie each value to its constructor parameter. The list queries further
          // down pass the same values positionally, which depends on the constructor's parameter
          // order.
          _result = ConversationEntity(
            id = _tmpId,
            groupId = _tmpGroupId,
            kind = _tmpKind,
            identityKey = _tmpIdentityKey,
            createdById = _tmpCreatedById,
            lastMessageAt = _tmpLastMessageAt,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
            title = _tmpTitle,
            avatarUrl = _tmpAvatarUrl,
            canPost = _tmpCanPost,
            unreadCount = _tmpUnreadCount,
            lastMessageText = _tmpLastMessageText,
            participantsJson = _tmpParticipantsJson,
            inList = _tmpInList,
            virtualInterlocutor = _tmpVirtualInterlocutor,
          )
        } else {
          _result = null
        }
        // The block's last expression is what performSuspending returns to the caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs the same single-row lookup as getConversation when collected, and
   * again whenever the conversations table is written. It emits null while no row has this id.
   * Nothing runs until the Flow is collected.
   */
  public override fun observeConversation(id: Int): Flow<ConversationEntity?> {
    val _sql: String = "SELECT * FROM conversations WHERE id = ? LIMIT 1"
    // false is the inTransaction argument. The table array is what Room's invalidation tracking
    // watches: only writes to conversations trigger a new query, so participant or receipt changes
    // do not.
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfCreatedById: Int = getColumnIndexOrThrow(_stmt, "createdById")
        val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfCanPost: Int = getColumnIndexOrThrow(_stmt, "canPost")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfLastMessageText: Int = getColumnIndexOrThrow(_stmt, "lastMessageText")
        val _columnIndexOfParticipantsJson: Int = getColumnIndexOrThrow(_stmt, "participantsJson")
        val _columnIndexOfInList: Int = getColumnIndexOrThrow(_stmt, "inList")
        val _columnIndexOfVirtualInterlocutor: Int = getColumnIndexOrThrow(_stmt,
            "virtualInterlocutor")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpIdentityKey: String
          _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          val _tmpCreatedById: Int?
          if (_stmt.isNull(_columnIndexOfCreatedById)) {
            _tmpCreatedById = null
          } else {
            _tmpCreatedById = _stmt.getLong(_columnIndexOfCreatedById).toInt()
          }
          val _tmpLastMessageAt: Long?
          if (_stmt.isNull(_columnIndexOfLastMessageAt)) {
            _tmpLastMessageAt = null
          } else {
            _tmpLastMessageAt = _stmt.getLong(_columnIndexOfLastMessageAt)
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpCanPost: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanPost).toInt()
          _tmpCanPost = _tmp != 0
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpLastMessageText: String
          _tmpLastMessageText = _stmt.getText(_columnIndexOfLastMessageText)
          val _tmpParticipantsJson: String?
          if (_stmt.isNull(_columnIndexOfParticipantsJson)) {
            _tmpParticipantsJson = null
          } else {
            _tmpParticipantsJson = _stmt.getText(_columnIndexOfParticipantsJson)
          }
          val _tmpInList: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInList).toInt()
          _tmpInList = _tmp_1 != 0
          val _tmpVirtualInterlocutor: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVirtualInterlocutor).toInt()
          _tmpVirtualInterlocutor = _tmp_2 != 0
          _result = ConversationEntity(
            id = _tmpId,
            groupId = _tmpGroupId,
            kind = _tmpKind,
            identityKey = _tmpIdentityKey,
            createdById = _tmpCreatedById,
            lastMessageAt = _tmpLastMessageAt,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            deletedAt = _tmpDeletedAt,
            title = _tmpTitle,
            avatarUrl = _tmpAvatarUrl,
            canPost = _tmpCanPost,
            unreadCount = _tmpUnreadCount,
            lastMessageText = _tmpLastMessageText,
            participantsJson = _tmpParticipantsJson,
            inList = _tmpInList,
            virtualInterlocutor = _tmpVirtualInterlocutor,
          )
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
   * Emits a group's visible conversation list: rows with this groupId, no deletedAt and inList =
   * 1. The list is queried again whenever conversations is written. An empty list, not null, is
   * emitted when nothing matches.
   */
  public override fun observeConversations(groupId: Int): Flow<List<ConversationEntity>> {
    // lastMessageAt IS NULL evaluates to 0 for rows with a timestamp and to 1 for rows without.
    // Timestamped rows therefore come first, newest first, and id DESC breaks ties and orders the
    // undated rows. Example: rows (id 1, 100), (id 2, NULL), (id 3, 200) and (id 4, 100) come out
    // as 3, 4, 1, 2.
    val _sql: String = """
        |
        |        SELECT * FROM conversations
        |         WHERE groupId = ? AND deletedAt IS NULL AND inList = 1
        |         ORDER BY lastMessageAt IS NULL, lastMessageAt DESC, id DESC
        |        
        """.trimMargin()
    // Only conversations triggers a re-query. Upserting a participant or a receipt leaves the last
    // emitted list in place, even if unreadCount or lastMessageText are expected to follow such
    // changes.
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        // Column indexes are resolved once, before the loop, and reused for every row, since
        // positions do not change between rows of one statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfCreatedById: Int = getColumnIndexOrThrow(_stmt, "createdById")
        val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfCanPost: Int = getColumnIndexOrThrow(_stmt, "canPost")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfLastMessageText: Int = getColumnIndexOrThrow(_stmt, "lastMessageText")
        val _columnIndexOfParticipantsJson: Int = getColumnIndexOrThrow(_stmt, "participantsJson")
        val _columnIndexOfInList: Int = getColumnIndexOrThrow(_stmt, "inList")
        val _columnIndexOfVirtualInterlocutor: Int = getColumnIndexOrThrow(_stmt,
            "virtualInterlocutor")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        // Each step() advances one row and returns false after the last row, which ends the loop.
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpIdentityKey: String
          _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          val _tmpCreatedById: Int?
          if (_stmt.isNull(_columnIndexOfCreatedById)) {
            _tmpCreatedById = null
          } else {
            _tmpCreatedById = _stmt.getLong(_columnIndexOfCreatedById).toInt()
          }
          val _tmpLastMessageAt: Long?
          if (_stmt.isNull(_columnIndexOfLastMessageAt)) {
            _tmpLastMessageAt = null
          } else {
            _tmpLastMessageAt = _stmt.getLong(_columnIndexOfLastMessageAt)
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpCanPost: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanPost).toInt()
          _tmpCanPost = _tmp != 0
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpLastMessageText: String
          _tmpLastMessageText = _stmt.getText(_columnIndexOfLastMessageText)
          val _tmpParticipantsJson: String?
          if (_stmt.isNull(_columnIndexOfParticipantsJson)) {
            _tmpParticipantsJson = null
          } else {
            _tmpParticipantsJson = _stmt.getText(_columnIndexOfParticipantsJson)
          }
          val _tmpInList: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInList).toInt()
          _tmpInList = _tmp_1 != 0
          val _tmpVirtualInterlocutor: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVirtualInterlocutor).toInt()
          _tmpVirtualInterlocutor = _tmp_2 != 0
          // Positional construction: the arguments must stay in ConversationEntity's parameter
          // order. Swapping two values of the same type, such as createdAt and updatedAt, would
          // still compile and store them in the wrong fields.
          _item = ConversationEntity(_tmpId,
              _tmpGroupId,
              _tmpKind,
              _tmpIdentityKey,
              _tmpCreatedById,
              _tmpLastMessageAt,
              _tmpCreatedAt,
              _tmpUpdatedAt,
              _tmpDeletedAt,
              _tmpTitle,
              _tmpAvatarUrl,
              _tmpCanPost,
              _tmpUnreadCount,
              _tmpLastMessageText,
              _tmpParticipantsJson,
              _tmpInList,
              _tmpVirtualInterlocutor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of conversations with inList = 1 in a group. Unlike observeConversations,
   * there is no deletedAt filter, so a listed row with deletedAt set is included. With no ORDER
   * BY, the order of the ids is not fixed by the query.
   */
  public override suspend fun getListedConversationIds(groupId: Int): List<Int> {
    val _sql: String =
        "SELECT id FROM conversations WHERE groupId = ? AND inList = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item: Int
          // Only id is selected, so it is read by position 0 rather than looked up by name.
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
   * One-shot counterpart of observeConversations that keeps only the deletedAt IS NULL filter.
   * Conversations hidden with hideConversationFromList still appear here, in the same newest-first
   * order with undated rows last.
   */
  public override suspend fun getConversations(groupId: Int): List<ConversationEntity> {
    // trimMargin removes everything up to and including each | and drops the blank first and last
    // lines. The indentation that remains is whitespace that SQLite ignores.
    val _sql: String = """
        |
        |        SELECT * FROM conversations
        |         WHERE groupId = ? AND deletedAt IS NULL
        |         ORDER BY lastMessageAt IS NULL, lastMessageAt DESC, id DESC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        // Same by-name lookup as in the other conversation queries. A renamed column fails here
        // with an exception instead of producing wrong values.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfCreatedById: Int = getColumnIndexOrThrow(_stmt, "createdById")
        val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfCanPost: Int = getColumnIndexOrThrow(_stmt, "canPost")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfLastMessageText: Int = getColumnIndexOrThrow(_stmt, "lastMessageText")
        val _columnIndexOfParticipantsJson: Int = getColumnIndexOrThrow(_stmt, "participantsJson")
        val _columnIndexOfInList: Int = getColumnIndexOrThrow(_stmt, "inList")
        val _columnIndexOfVirtualInterlocutor: Int = getColumnIndexOrThrow(_stmt,
            "virtualInterlocutor")
        // An unknown groupId, or a group whose conversations all have deletedAt set, yields an
        // empty list.
        val _result: MutableList<ConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpIdentityKey: String
          _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          val _tmpCreatedById: Int?
          if (_stmt.isNull(_columnIndexOfCreatedById)) {
            _tmpCreatedById = null
          } else {
            _tmpCreatedById = _stmt.getLong(_columnIndexOfCreatedById).toInt()
          }
          val _tmpLastMessageAt: Long?
          if (_stmt.isNull(_columnIndexOfLastMessageAt)) {
            _tmpLastMessageAt = null
          } else {
            _tmpLastMessageAt = _stmt.getLong(_columnIndexOfLastMessageAt)
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpCanPost: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanPost).toInt()
          _tmpCanPost = _tmp != 0
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpLastMessageText: String
          _tmpLastMessageText = _stmt.getText(_columnIndexOfLastMessageText)
          val _tmpParticipantsJson: String?
          if (_stmt.isNull(_columnIndexOfParticipantsJson)) {
            _tmpParticipantsJson = null
          } else {
            _tmpParticipantsJson = _stmt.getText(_columnIndexOfParticipantsJson)
          }
          val _tmpInList: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInList).toInt()
          _tmpInList = _tmp_1 != 0
          val _tmpVirtualInterlocutor: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVirtualInterlocutor).toInt()
          _tmpVirtualInterlocutor = _tmp_2 != 0
          _item = ConversationEntity(_tmpId,
              _tmpGroupId,
              _tmpKind,
              _tmpIdentityKey,
              _tmpCreatedById,
              _tmpLastMessageAt,
              _tmpCreatedAt,
              _tmpUpdatedAt,
              _tmpDeletedAt,
              _tmpTitle,
              _tmpAvatarUrl,
              _tmpCanPost,
              _tmpUnreadCount,
              _tmpLastMessageText,
              _tmpParticipantsJson,
              _tmpInList,
              _tmpVirtualInterlocutor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one participant by id whatever its leftAt, so a participant who has left is still
   * returned. Returns null only when no row has this id.
   */
  public override suspend fun getParticipantById(id: Int): ConversationParticipantEntity? {
    val _sql: String = "SELECT * FROM conversation_participants WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id.toLong())
        // These thirteen lookups match the adapter's column list. A column added to the table
        // without being added here is simply not read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfProfileName: Int = getColumnIndexOrThrow(_stmt, "profileName")
        val _columnIndexOfProfilePhotoUrl: Int = getColumnIndexOrThrow(_stmt, "profilePhotoUrl")
        val _columnIndexOfParticipantKind: Int = getColumnIndexOrThrow(_stmt, "participantKind")
        val _columnIndexOfNotificationsEnabled: Int = getColumnIndexOrThrow(_stmt,
            "notificationsEnabled")
        val _columnIndexOfLastReadHistoryId: Int = getColumnIndexOrThrow(_stmt, "lastReadHistoryId")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfLeftAt: Int = getColumnIndexOrThrow(_stmt, "leftAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ConversationParticipantEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpConversationId: Int
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpProfileId: Int
          _tmpProfileId = _stmt.getLong(_columnIndexOfProfileId).toInt()
          val _tmpProfileName: String
          _tmpProfileName = _stmt.getText(_columnIndexOfProfileName)
          val _tmpProfilePhotoUrl: String?
          if (_stmt.isNull(_columnIndexOfProfilePhotoUrl)) {
            _tmpProfilePhotoUrl = null
          } else {
            _tmpProfilePhotoUrl = _stmt.getText(_columnIndexOfProfilePhotoUrl)
          }
          val _tmpParticipantKind: String
          _tmpParticipantKind = _stmt.getText(_columnIndexOfParticipantKind)
          val _tmpNotificationsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNotificationsEnabled).toInt()
          _tmpNotificationsEnabled = _tmp != 0
          val _tmpLastReadHistoryId: Int?
          if (_stmt.isNull(_columnIndexOfLastReadHistoryId)) {
            _tmpLastReadHistoryId = null
          } else {
            // Same 32-bit narrowing as the other ids: a value written through upsertParticipant
            // round-trips exactly.
            _tmpLastReadHistoryId = _stmt.getLong(_columnIndexOfLastReadHistoryId).toInt()
          }
          val _tmpJoinedAt: Long?
          if (_stmt.isNull(_columnIndexOfJoinedAt)) {
            _tmpJoinedAt = null
          } else {
            _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          }
          val _tmpLeftAt: Long?
          if (_stmt.isNull(_columnIndexOfLeftAt)) {
            _tmpLeftAt = null
          } else {
            _tmpLeftAt = _stmt.getLong(_columnIndexOfLeftAt)
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _result = ConversationParticipantEntity(
            id = _tmpId,
            conversationId = _tmpConversationId,
            groupId = _tmpGroupId,
            profileId = _tmpProfileId,
            profileName = _tmpProfileName,
            profilePhotoUrl = _tmpProfilePhotoUrl,
            participantKind = _tmpParticipantKind,
            notificationsEnabled = _tmpNotificationsEnabled,
            lastReadHistoryId = _tmpLastReadHistoryId,
            joinedAt = _tmpJoinedAt,
            leftAt = _tmpLeftAt,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
          )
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
   * Current participants of one conversation: rows with leftAt NULL, in ascending id order.
   * Because the order is fixed, repeated calls on unchanged data return the same sequence.
   */
  public override suspend
      fun getParticipants(conversationId: Int): List<ConversationParticipantEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM conversation_participants
        |         WHERE conversationId = ? AND leftAt IS NULL
        |         ORDER BY id
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, conversationId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfProfileName: Int = getColumnIndexOrThrow(_stmt, "profileName")
        val _columnIndexOfProfilePhotoUrl: Int = getColumnIndexOrThrow(_stmt, "profilePhotoUrl")
        val _columnIndexOfParticipantKind: Int = getColumnIndexOrThrow(_stmt, "participantKind")
        val _columnIndexOfNotificationsEnabled: Int = getColumnIndexOrThrow(_stmt,
            "notificationsEnabled")
        val _columnIndexOfLastReadHistoryId: Int = getColumnIndexOrThrow(_stmt, "lastReadHistoryId")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfLeftAt: Int = getColumnIndexOrThrow(_stmt, "leftAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // An empty list is returned for an unknown conversationId, or for a conversation whose
        // participants have all left.
        val _result: MutableList<ConversationParticipantEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationParticipantEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpConversationId: Int
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpProfileId: Int
          _tmpProfileId = _stmt.getLong(_columnIndexOfProfileId).toInt()
          val _tmpProfileName: String
          _tmpProfileName = _stmt.getText(_columnIndexOfProfileName)
          val _tmpProfilePhotoUrl: String?
          if (_stmt.isNull(_columnIndexOfProfilePhotoUrl)) {
            _tmpProfilePhotoUrl = null
          } else {
            _tmpProfilePhotoUrl = _stmt.getText(_columnIndexOfProfilePhotoUrl)
          }
          val _tmpParticipantKind: String
          _tmpParticipantKind = _stmt.getText(_columnIndexOfParticipantKind)
          val _tmpNotificationsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNotificationsEnabled).toInt()
          _tmpNotificationsEnabled = _tmp != 0
          val _tmpLastReadHistoryId: Int?
          if (_stmt.isNull(_columnIndexOfLastReadHistoryId)) {
            _tmpLastReadHistoryId = null
          } else {
            _tmpLastReadHistoryId = _stmt.getLong(_columnIndexOfLastReadHistoryId).toInt()
          }
          val _tmpJoinedAt: Long?
          if (_stmt.isNull(_columnIndexOfJoinedAt)) {
            _tmpJoinedAt = null
          } else {
            _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          }
          val _tmpLeftAt: Long?
          if (_stmt.isNull(_columnIndexOfLeftAt)) {
            _tmpLeftAt = null
          } else {
            _tmpLeftAt = _stmt.getLong(_columnIndexOfLeftAt)
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          // Positional construction must follow ConversationParticipantEntity's parameter order.
          // joinedAt, leftAt, createdAt and updatedAt are all Long?, so swapping any two would
          // still compile.
          _item = ConversationParticipantEntity(_tmpId,
              _tmpConversationId,
              _tmpGroupId,
              _tmpProfileId,
              _tmpProfileName,
              _tmpProfilePhotoUrl,
              _tmpParticipantKind,
              _tmpNotificationsEnabled,
              _tmpLastReadHistoryId,
              _tmpJoinedAt,
              _tmpLeftAt,
              _tmpCreatedAt,
              _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of getParticipants over the same SQL. It is queried again on any write to
   * conversation_participants, including writes that concern other conversations.
   */
  public override fun observeParticipants(conversationId: Int):
      Flow<List<ConversationParticipantEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM conversation_participants
        |         WHERE conversationId = ? AND leftAt IS NULL
        |         ORDER BY id
        |        
        """.trimMargin()
    // The watched table must match the tables the SQL reads. If the query ever joined another
    // table, that table would also need listing here for the Flow to update on its changes.
    return createFlow(__db, false, arrayOf("conversation_participants")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, conversationId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfProfileName: Int = getColumnIndexOrThrow(_stmt, "profileName")
        val _columnIndexOfProfilePhotoUrl: Int = getColumnIndexOrThrow(_stmt, "profilePhotoUrl")
        val _columnIndexOfParticipantKind: Int = getColumnIndexOrThrow(_stmt, "participantKind")
        val _columnIndexOfNotificationsEnabled: Int = getColumnIndexOrThrow(_stmt,
            "notificationsEnabled")
        val _columnIndexOfLastReadHistoryId: Int = getColumnIndexOrThrow(_stmt, "lastReadHistoryId")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfLeftAt: Int = getColumnIndexOrThrow(_stmt, "leftAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Every emission builds a fresh list, so a collector never sees a list that later changes
        // under it.
        val _result: MutableList<ConversationParticipantEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationParticipantEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpConversationId: Int
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpProfileId: Int
          _tmpProfileId = _stmt.getLong(_columnIndexOfProfileId).toInt()
          val _tmpProfileName: String
          _tmpProfileName = _stmt.getText(_columnIndexOfProfileName)
          val _tmpProfilePhotoUrl: String?
          if (_stmt.isNull(_columnIndexOfProfilePhotoUrl)) {
            _tmpProfilePhotoUrl = null
          } else {
            _tmpProfilePhotoUrl = _stmt.getText(_columnIndexOfProfilePhotoUrl)
          }
          val _tmpParticipantKind: String
          _tmpParticipantKind = _stmt.getText(_columnIndexOfParticipantKind)
          val _tmpNotificationsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNotificationsEnabled).toInt()
          _tmpNotificationsEnabled = _tmp != 0
          val _tmpLastReadHistoryId: Int?
          if (_stmt.isNull(_columnIndexOfLastReadHistoryId)) {
            _tmpLastReadHistoryId = null
          } else {
            _tmpLastReadHistoryId = _stmt.getLong(_columnIndexOfLastReadHistoryId).toInt()
          }
          val _tmpJoinedAt: Long?
          if (_stmt.isNull(_columnIndexOfJoinedAt)) {
            _tmpJoinedAt = null
          } else {
            _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          }
          val _tmpLeftAt: Long?
          if (_stmt.isNull(_columnIndexOfLeftAt)) {
            _tmpLeftAt = null
          } else {
            _tmpLeftAt = _stmt.getLong(_columnIndexOfLeftAt)
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _item = ConversationParticipantEntity(_tmpId,
              _tmpConversationId,
              _tmpGroupId,
              _tmpProfileId,
              _tmpProfileName,
              _tmpProfilePhotoUrl,
              _tmpParticipantKind,
              _tmpNotificationsEnabled,
              _tmpLastReadHistoryId,
              _tmpJoinedAt,
              _tmpLeftAt,
              _tmpCreatedAt,
              _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Current participants of every conversation in a group: leftAt is NULL and there is no ORDER
   * BY. A profile that takes part in several conversations appears once for each participant row.
   */
  public override suspend
      fun getGroupParticipants(groupId: Int): List<ConversationParticipantEntity> {
    val _sql: String =
        "SELECT * FROM conversation_participants WHERE groupId = ? AND leftAt IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        // Indexes are looked up once per call, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfProfileName: Int = getColumnIndexOrThrow(_stmt, "profileName")
        val _columnIndexOfProfilePhotoUrl: Int = getColumnIndexOrThrow(_stmt, "profilePhotoUrl")
        val _columnIndexOfParticipantKind: Int = getColumnIndexOrThrow(_stmt, "participantKind")
        val _columnIndexOfNotificationsEnabled: Int = getColumnIndexOrThrow(_stmt,
            "notificationsEnabled")
        val _columnIndexOfLastReadHistoryId: Int = getColumnIndexOrThrow(_stmt, "lastReadHistoryId")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _columnIndexOfLeftAt: Int = getColumnIndexOrThrow(_stmt, "leftAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ConversationParticipantEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationParticipantEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpConversationId: Int
          _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpProfileId: Int
          _tmpProfileId = _stmt.getLong(_columnIndexOfProfileId).toInt()
          val _tmpProfileName: String
          _tmpProfileName = _stmt.getText(_columnIndexOfProfileName)
          val _tmpProfilePhotoUrl: String?
          if (_stmt.isNull(_columnIndexOfProfilePhotoUrl)) {
            _tmpProfilePhotoUrl = null
          } else {
            _tmpProfilePhotoUrl = _stmt.getText(_columnIndexOfProfilePhotoUrl)
          }
          val _tmpParticipantKind: String
          _tmpParticipantKind = _stmt.getText(_columnIndexOfParticipantKind)
          val _tmpNotificationsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfNotificationsEnabled).toInt()
          _tmpNotificationsEnabled = _tmp != 0
          val _tmpLastReadHistoryId: Int?
          if (_stmt.isNull(_columnIndexOfLastReadHistoryId)) {
            _tmpLastReadHistoryId = null
          } else {
            _tmpLastReadHistoryId = _stmt.getLong(_columnIndexOfLastReadHistoryId).toInt()
          }
          val _tmpJoinedAt: Long?
          if (_stmt.isNull(_columnIndexOfJoinedAt)) {
            _tmpJoinedAt = null
          } else {
            _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          }
          val _tmpLeftAt: Long?
          if (_stmt.isNull(_columnIndexOfLeftAt)) {
            _tmpLeftAt = null
          } else {
            _tmpLeftAt = _stmt.getLong(_columnIndexOfLeftAt)
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _item = ConversationParticipantEntity(_tmpId,
              _tmpConversationId,
              _tmpGroupId,
              _tmpProfileId,
              _tmpProfileName,
              _tmpProfilePhotoUrl,
              _tmpParticipantKind,
              _tmpNotificationsEnabled,
              _tmpLastReadHistoryId,
              _tmpJoinedAt,
              _tmpLeftAt,
              _tmpCreatedAt,
              _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the settings for one profile in one group, or null. With no ORDER BY, if more than one
   * row shares this groupId and profileId, the query does not define which one LIMIT 1 yields.
   */
  public override suspend
      fun getParticipantSettings(groupId: Int, profileId: Int): MessengerParticipantSettingsEntity? {
    val _sql: String =
        "SELECT * FROM messenger_participant_settings WHERE groupId = ? AND profileId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind order follows the placeholders: groupId fills the first ?, profileId the second.
        _stmt.bindLong(1, groupId.toLong())
        _stmt.bindLong(2, profileId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfGroupConversationMember: Int = getColumnIndexOrThrow(_stmt,
            "groupConversationMember")
        val _columnIndexOfVoiceProvider: Int = getColumnIndexOrThrow(_stmt, "voiceProvider")
        val _columnIndexOfVoiceId: Int = getColumnIndexOrThrow(_stmt, "voiceId")
        val _columnIndexOfBrowserVoice: Int = getColumnIndexOrThrow(_stmt, "browserVoice")
        val _columnIndexOfAssignedById: Int = getColumnIndexOrThrow(_stmt, "assignedById")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MessengerParticipantSettingsEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpProfileId: Int
          _tmpProfileId = _stmt.getLong(_columnIndexOfProfileId).toInt()
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpGroupConversationMember: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfGroupConversationMember).toInt()
          // A stored 0 means false and anything else means true, matching the adapter's 1/0
          // encoding.
          _tmpGroupConversationMember = _tmp != 0
          val _tmpVoiceProvider: String?
          if (_stmt.isNull(_columnIndexOfVoiceProvider)) {
            _tmpVoiceProvider = null
          } else {
            _tmpVoiceProvider = _stmt.getText(_columnIndexOfVoiceProvider)
          }
          val _tmpVoiceId: String?
          if (_stmt.isNull(_columnIndexOfVoiceId)) {
            _tmpVoiceId = null
          } else {
            _tmpVoiceId = _stmt.getText(_columnIndexOfVoiceId)
          }
          val _tmpBrowserVoice: String?
          if (_stmt.isNull(_columnIndexOfBrowserVoice)) {
            _tmpBrowserVoice = null
          } else {
            _tmpBrowserVoice = _stmt.getText(_columnIndexOfBrowserVoice)
          }
          val _tmpAssignedById: Int?
          if (_stmt.isNull(_columnIndexOfAssignedById)) {
            _tmpAssignedById = null
          } else {
            _tmpAssignedById = _stmt.getLong(_columnIndexOfAssignedById).toInt()
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _result = MessengerParticipantSettingsEntity(
            id = _tmpId,
            groupId = _tmpGroupId,
            profileId = _tmpProfileId,
            displayName = _tmpDisplayName,
            groupConversationMember = _tmpGroupConversationMember,
            voiceProvider = _tmpVoiceProvider,
            voiceId = _tmpVoiceId,
            browserVoice = _tmpBrowserVoice,
            assignedById = _tmpAssignedById,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
          )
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
   * Returns all settings rows of a group, sorted by profileId ascending, or an empty list when the
   * group has none.
   */
  public override suspend
      fun getGroupParticipantSettings(groupId: Int): List<MessengerParticipantSettingsEntity> {
    val _sql: String =
        "SELECT * FROM messenger_participant_settings WHERE groupId = ? ORDER BY profileId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        // Same column set as getParticipantSettings, resolved by name once for the whole result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfGroupConversationMember: Int = getColumnIndexOrThrow(_stmt,
            "groupConversationMember")
        val _columnIndexOfVoiceProvider: Int = getColumnIndexOrThrow(_stmt, "voiceProvider")
        val _columnIndexOfVoiceId: Int = getColumnIndexOrThrow(_stmt, "voiceId")
        val _columnIndexOfBrowserVoice: Int = getColumnIndexOrThrow(_stmt, "browserVoice")
        val _columnIndexOfAssignedById: Int = getColumnIndexOrThrow(_stmt, "assignedById")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<MessengerParticipantSettingsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessengerParticipantSettingsEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpProfileId: Int
          _tmpProfileId = _stmt.getLong(_columnIndexOfProfileId).toInt()
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpGroupConversationMember: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfGroupConversationMember).toInt()
          _tmpGroupConversationMember = _tmp != 0
          val _tmpVoiceProvider: String?
          if (_stmt.isNull(_columnIndexOfVoiceProvider)) {
            _tmpVoiceProvider = null
          } else {
            _tmpVoiceProvider = _stmt.getText(_columnIndexOfVoiceProvider)
          }
          val _tmpVoiceId: String?
          if (_stmt.isNull(_columnIndexOfVoiceId)) {
            _tmpVoiceId = null
          } else {
            _tmpVoiceId = _stmt.getText(_columnIndexOfVoiceId)
          }
          val _tmpBrowserVoice: String?
          if (_stmt.isNull(_columnIndexOfBrowserVoice)) {
            _tmpBrowserVoice = null
          } else {
            _tmpBrowserVoice = _stmt.getText(_columnIndexOfBrowserVoice)
          }
          val _tmpAssignedById: Int?
          if (_stmt.isNull(_columnIndexOfAssignedById)) {
            _tmpAssignedById = null
          } else {
            _tmpAssignedById = _stmt.getLong(_columnIndexOfAssignedById).toInt()
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          // Positional construction must follow MessengerParticipantSettingsEntity's parameter
          // order. voiceProvider, voiceId and browserVoice are all String?, so a swap among them
          // would still compile.
          _item = MessengerParticipantSettingsEntity(_tmpId,
              _tmpGroupId,
              _tmpProfileId,
              _tmpDisplayName,
              _tmpGroupConversationMember,
              _tmpVoiceProvider,
              _tmpVoiceId,
              _tmpBrowserVoice,
              _tmpAssignedById,
              _tmpCreatedAt,
              _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of getGroupParticipantSettings. It is queried again on any write to
   * messenger_participant_settings, including deleteParticipantSettings and the group-wide delete
   * and reassign statements.
   */
  public override
      fun observeGroupParticipantSettings(groupId: Int): Flow<List<MessengerParticipantSettingsEntity>> {
    val _sql: String =
        "SELECT * FROM messenger_participant_settings WHERE groupId = ? ORDER BY profileId"
    // Only messenger_participant_settings is watched. Participant or conversation changes do not
    // cause a new emission here.
    return createFlow(__db, false, arrayOf("messenger_participant_settings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfProfileId: Int = getColumnIndexOrThrow(_stmt, "profileId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfGroupConversationMember: Int = getColumnIndexOrThrow(_stmt,
            "groupConversationMember")
        val _columnIndexOfVoiceProvider: Int = getColumnIndexOrThrow(_stmt, "voiceProvider")
        val _columnIndexOfVoiceId: Int = getColumnIndexOrThrow(_stmt, "voiceId")
        val _columnIndexOfBrowserVoice: Int = getColumnIndexOrThrow(_stmt, "browserVoice")
        val _columnIndexOfAssignedById: Int = getColumnIndexOrThrow(_stmt, "assignedById")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<MessengerParticipantSettingsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessengerParticipantSettingsEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpProfileId: Int
          _tmpProfileId = _stmt.getLong(_columnIndexOfProfileId).toInt()
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpGroupConversationMember: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfGroupConversationMember).toInt()
          _tmpGroupConversationMember = _tmp != 0
          val _tmpVoiceProvider: String?
          if (_stmt.isNull(_columnIndexOfVoiceProvider)) {
            _tmpVoiceProvider = null
          } else {
            _tmpVoiceProvider = _stmt.getText(_columnIndexOfVoiceProvider)
          }
          val _tmpVoiceId: String?
          if (_stmt.isNull(_columnIndexOfVoiceId)) {
            _tmpVoiceId = null
          } else {
            _tmpVoiceId = _stmt.getText(_columnIndexOfVoiceId)
          }
          val _tmpBrowserVoice: String?
          if (_stmt.isNull(_columnIndexOfBrowserVoice)) {
            _tmpBrowserVoice = null
          } else {
            _tmpBrowserVoice = _stmt.getText(_columnIndexOfBrowserVoice)
          }
          val _tmpAssignedById: Int?
          if (_stmt.isNull(_columnIndexOfAssignedById)) {
            _tmpAssignedById = null
          } else {
            _tmpAssignedById = _stmt.getLong(_columnIndexOfAssignedById).toInt()
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _item = MessengerParticipantSettingsEntity(_tmpId,
              _tmpGroupId,
              _tmpProfileId,
              _tmpDisplayName,
              _tmpGroupConversationMember,
              _tmpVoiceProvider,
              _tmpVoiceId,
              _tmpBrowserVoice,
              _tmpAssignedById,
              _tmpCreatedAt,
              _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one receipt by id, or null, whatever its conversation or read state.
   */
  public override suspend fun getReceiptById(id: Int): MessageReceiptEntity? {
    val _sql: String = "SELECT * FROM message_receipts WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfHistoryId: Int = getColumnIndexOrThrow(_stmt, "historyId")
        val _columnIndexOfParticipantId: Int = getColumnIndexOrThrow(_stmt, "participantId")
        val _columnIndexOfParticipantProfileId: Int = getColumnIndexOrThrow(_stmt,
            "participantProfileId")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MessageReceiptEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConversationId: Int?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          }
          val _tmpHistoryId: Int
          _tmpHistoryId = _stmt.getLong(_columnIndexOfHistoryId).toInt()
          val _tmpParticipantId: Int
          _tmpParticipantId = _stmt.getLong(_columnIndexOfParticipantId).toInt()
          val _tmpParticipantProfileId: Int?
          if (_stmt.isNull(_columnIndexOfParticipantProfileId)) {
            _tmpParticipantProfileId = null
          } else {
            _tmpParticipantProfileId = _stmt.getLong(_columnIndexOfParticipantProfileId).toInt()
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          // Named arguments keep deliveredAt, readAt and updatedAt, all Long?, attached to the
          // right parameters.
          _result = MessageReceiptEntity(
            id = _tmpId,
            groupId = _tmpGroupId,
            conversationId = _tmpConversationId,
            historyId = _tmpHistoryId,
            participantId = _tmpParticipantId,
            participantProfileId = _tmpParticipantProfileId,
            deliveredAt = _tmpDeliveredAt,
            readAt = _tmpReadAt,
            updatedAt = _tmpUpdatedAt,
          )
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
   * Returns all receipts for one conversation in ascending id order. Receipts whose conversationId
   * is NULL can never match.
   */
  public override suspend fun getReceipts(conversationId: Int): List<MessageReceiptEntity> {
    val _sql: String = "SELECT * FROM message_receipts WHERE conversationId = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, conversationId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfHistoryId: Int = getColumnIndexOrThrow(_stmt, "historyId")
        val _columnIndexOfParticipantId: Int = getColumnIndexOrThrow(_stmt, "participantId")
        val _columnIndexOfParticipantProfileId: Int = getColumnIndexOrThrow(_stmt,
            "participantProfileId")
        val _columnIndexOfDeliveredAt: Int = getColumnIndexOrThrow(_stmt, "deliveredAt")
        val _columnIndexOfReadAt: Int = getColumnIndexOrThrow(_stmt, "readAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // An empty list is returned when the conversation has no receipts.
        val _result: MutableList<MessageReceiptEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageReceiptEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpConversationId: Int?
          if (_stmt.isNull(_columnIndexOfConversationId)) {
            _tmpConversationId = null
          } else {
            _tmpConversationId = _stmt.getLong(_columnIndexOfConversationId).toInt()
          }
          val _tmpHistoryId: Int
          _tmpHistoryId = _stmt.getLong(_columnIndexOfHistoryId).toInt()
          val _tmpParticipantId: Int
          _tmpParticipantId = _stmt.getLong(_columnIndexOfParticipantId).toInt()
          val _tmpParticipantProfileId: Int?
          if (_stmt.isNull(_columnIndexOfParticipantProfileId)) {
            _tmpParticipantProfileId = null
          } else {
            _tmpParticipantProfileId = _stmt.getLong(_columnIndexOfParticipantProfileId).toInt()
          }
          val _tmpDeliveredAt: Long?
          if (_stmt.isNull(_columnIndexOfDeliveredAt)) {
            _tmpDeliveredAt = null
          } else {
            _tmpDeliveredAt = _stmt.getLong(_columnIndexOfDeliveredAt)
          }
          val _tmpReadAt: Long?
          if (_stmt.isNull(_columnIndexOfReadAt)) {
            _tmpReadAt = null
          } else {
            _tmpReadAt = _stmt.getLong(_columnIndexOfReadAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          // Positional construction must follow MessageReceiptEntity's parameter order.
          // deliveredAt, readAt and updatedAt are all Long?, so a swap would still compile.
          _item = MessageReceiptEntity(_tmpId,
              _tmpGroupId,
              _tmpConversationId,
              _tmpHistoryId,
              _tmpParticipantId,
              _tmpParticipantProfileId,
              _tmpDeliveredAt,
              _tmpReadAt,
              _tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds one summary per historyId in the conversation. Counts are numbers of receipt rows, not
   * of distinct participants.
   */
  public override suspend fun getReceiptSummaries(conversationId: Int): List<MessageReceiptSummary>
      {
    // COUNT(*) counts every receipt row of a historyId, and each SUM adds 1 for a row whose
    // timestamp is set. Example: three rows for historyId 7, with deliveredAt set on two and
    // readAt on one, give (7, 3, 2, 1). A historyId with no receipts in this conversation yields
    // no row, and groups come back in no set order, since there is no ORDER BY.
    val _sql: String = """
        |
        |        SELECT historyId AS historyId,
        |               COUNT(*) AS recipientCount,
        |               SUM(CASE WHEN deliveredAt IS NOT NULL THEN 1 ELSE 0 END) AS deliveredCount,
        |               SUM(CASE WHEN readAt IS NOT NULL THEN 1 ELSE 0 END) AS readCount
        |          FROM message_receipts
        |         WHERE conversationId = ?
        |         GROUP BY historyId
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, conversationId.toLong())
        val _result: MutableList<MessageReceiptSummary> = mutableListOf()
        // Columns are read by position 0 to 3, so the SELECT list must stay in the order
        // historyId, recipientCount, deliveredCount, readCount.
        while (_stmt.step()) {
          val _item: MessageReceiptSummary
          val _tmpHistoryId: Int
          _tmpHistoryId = _stmt.getLong(0).toInt()
          val _tmpRecipientCount: Int
          _tmpRecipientCount = _stmt.getLong(1).toInt()
          val _tmpDeliveredCount: Int
          // A group always has at least one row and each CASE yields 0 or 1, so the SUM is never
          // NULL and no isNull check is needed.
          _tmpDeliveredCount = _stmt.getLong(2).toInt()
          val _tmpReadCount: Int
          _tmpReadCount = _stmt.getLong(3).toInt()
          // MessageReceiptSummary gets four Ints positionally, so its parameter order must match
          // historyId, recipient, delivered, read.
          _item = MessageReceiptSummary(_tmpHistoryId,_tmpRecipientCount,_tmpDeliveredCount,_tmpReadCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live form of getReceiptSummaries. Any write to message_receipts, such as upsertReceipt setting
   * readAt, triggers a fresh aggregate for this conversation.
   */
  public override fun observeReceiptSummaries(conversationId: Int):
      Flow<List<MessageReceiptSummary>> {
    val _sql: String = """
        |
        |        SELECT historyId AS historyId,
        |               COUNT(*) AS recipientCount,
        |               SUM(CASE WHEN deliveredAt IS NOT NULL THEN 1 ELSE 0 END) AS deliveredCount,
        |               SUM(CASE WHEN readAt IS NOT NULL THEN 1 ELSE 0 END) AS readCount
        |          FROM message_receipts
        |         WHERE conversationId = ?
        |         GROUP BY historyId
        |        
        """.trimMargin()
    // Only message_receipts is watched, which is the only table the aggregate reads.
    return createFlow(__db, false, arrayOf("message_receipts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, conversationId.toLong())
        val _result: MutableList<MessageReceiptSummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageReceiptSummary
          val _tmpHistoryId: Int
          _tmpHistoryId = _stmt.getLong(0).toInt()
          val _tmpRecipientCount: Int
          _tmpRecipientCount = _stmt.getLong(1).toInt()
          val _tmpDeliveredCount: Int
          _tmpDeliveredCount = _stmt.getLong(2).toInt()
          val _tmpReadCount: Int
          _tmpReadCount = _stmt.getLong(3).toInt()
          _item = MessageReceiptSummary(_tmpHistoryId,_tmpRecipientCount,_tmpDeliveredCount,_tmpReadCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the historyIds a profile has read in a conversation. It matches on
   * participantProfileId, not participantId, and only where readAt is set. A historyId appears
   * once per matching receipt, so duplicates are possible, and the order is not fixed.
   */
  public override suspend fun getReadHistoryIds(conversationId: Int, profileId: Int): List<Int> {
    val _sql: String = """
        |
        |        SELECT historyId FROM message_receipts
        |         WHERE conversationId = ?
        |           AND participantProfileId = ?
        |           AND readAt IS NOT NULL
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // conversationId fills the first placeholder and profileId the second, in the order they
        // appear in the WHERE clause.
        _stmt.bindLong(1, conversationId.toLong())
        _stmt.bindLong(2, profileId.toLong())
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item: Int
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
   * Returns the conversations of a group whose id is negative, in ascending order, so -5 comes
   * before -1. There is no deletedAt or inList filter, so deleted and hidden rows are included.
   */
  public override suspend fun getDeviceLocalConversations(groupId: Int): List<ConversationEntity> {
    val _sql: String =
        "SELECT * FROM conversations WHERE groupId = ? AND id < 0 ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, groupId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfCreatedById: Int = getColumnIndexOrThrow(_stmt, "createdById")
        val _columnIndexOfLastMessageAt: Int = getColumnIndexOrThrow(_stmt, "lastMessageAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfCanPost: Int = getColumnIndexOrThrow(_stmt, "canPost")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfLastMessageText: Int = getColumnIndexOrThrow(_stmt, "lastMessageText")
        val _columnIndexOfParticipantsJson: Int = getColumnIndexOrThrow(_stmt, "participantsJson")
        val _columnIndexOfInList: Int = getColumnIndexOrThrow(_stmt, "inList")
        val _columnIndexOfVirtualInterlocutor: Int = getColumnIndexOrThrow(_stmt,
            "virtualInterlocutor")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        // An empty list results when the group has no negative-id conversations.
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpGroupId: Int
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpIdentityKey: String
          _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          val _tmpCreatedById: Int?
          if (_stmt.isNull(_columnIndexOfCreatedById)) {
            _tmpCreatedById = null
          } else {
            _tmpCreatedById = _stmt.getLong(_columnIndexOfCreatedById).toInt()
          }
          val _tmpLastMessageAt: Long?
          if (_stmt.isNull(_columnIndexOfLastMessageAt)) {
            _tmpLastMessageAt = null
          } else {
            _tmpLastMessageAt = _stmt.getLong(_columnIndexOfLastMessageAt)
          }
          val _tmpCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null
          } else {
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpCanPost: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCanPost).toInt()
          _tmpCanPost = _tmp != 0
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpLastMessageText: String
          _tmpLastMessageText = _stmt.getText(_columnIndexOfLastMessageText)
          val _tmpParticipantsJson: String?
          if (_stmt.isNull(_columnIndexOfParticipantsJson)) {
            _tmpParticipantsJson = null
          } else {
            _tmpParticipantsJson = _stmt.getText(_columnIndexOfParticipantsJson)
          }
          val _tmpInList: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfInList).toInt()
          _tmpInList = _tmp_1 != 0
          val _tmpVirtualInterlocutor: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVirtualInterlocutor).toInt()
          _tmpVirtualInterlocutor = _tmp_2 != 0
          _item = ConversationEntity(_tmpId,
              _tmpGroupId,
              _tmpKind,
              _tmpIdentityKey,
              _tmpCreatedById,
              _tmpLastMessageAt,
              _tmpCreatedAt,
              _tmpUpdatedAt,
              _tmpDeletedAt,
              _tmpTitle,
              _tmpAvatarUrl,
              _tmpCanPost,
              _tmpUnreadCount,
              _tmpLastMessageText,
              _tmpParticipantsJson,
              _tmpInList,
              _tmpVirtualInterlocutor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears inList without deleting anything. The row drops out of observeConversations and
   * getListedConversationIds, but getConversation, getConversations and
   * getDeviceLocalConversations still return it. An unknown id changes nothing and raises no
   * error.
   */
  public override suspend fun hideConversationFromList(id: Int): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET inList = 0 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // _argIndex tracks the placeholder position; this statement has only one.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      // A single step() executes the UPDATE. There are no result rows, and the number of changed
      // rows is not returned.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every settings row matching both groupId and profileId. If duplicates exist, that may
   * be more than the one getParticipantSettings returned.
   */
  public override suspend fun deleteParticipantSettings(groupId: Int, profileId: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM messenger_participant_settings WHERE groupId = ? AND profileId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, groupId.toLong())
      // The index moves to 2 so that profileId fills the second placeholder.
      _argIndex = 2
      _stmt.bindLong(_argIndex, profileId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the conversation row with this id. The statement itself names only conversations; it
   * does not reference participants, settings or receipts.
   */
  public override suspend fun deleteConversation(id: Int): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM conversations WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the participant row outright. Setting leftAt through upsertParticipant would instead
   * keep the row visible to getParticipantById.
   */
  public override suspend fun deleteParticipant(id: Int): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM conversation_participants WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every conversation in the group in a transaction of its own. Calling the four group
   * deletes one after another gives no all-or-nothing result across tables; deleteAllForGroup runs
   * its body in a single transaction instead.
   */
  public override suspend fun deleteConversationsForGroup(groupId: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM conversations WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, groupId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all participant rows of the group, including those that have already left.
   */
  public override suspend fun deleteParticipantsForGroup(groupId: Int): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM conversation_participants WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, groupId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all settings rows of the group, whatever their profileId.
   */
  public override suspend fun deleteParticipantSettingsForGroup(groupId: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM messenger_participant_settings WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, groupId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all receipts whose groupId matches. Receipts with a NULL conversationId are still
   * removed, because only groupId is tested.
   */
  public override suspend fun deleteReceiptsForGroup(groupId: Int): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM message_receipts WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, groupId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves every conversation from fromGroupId to toGroupId. Placeholder 1 is the SET value, so
   * toGroupId is bound first and fromGroupId second; swapping them would move rows the opposite
   * way. Rows already in toGroupId are untouched and end up alongside the moved ones. Equal ids
   * change nothing.
   */
  public override suspend fun reassignConversationsGroup(fromGroupId: Int, toGroupId: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE conversations SET groupId = ? WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, toGroupId.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, fromGroupId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same SET-then-WHERE binding order as reassignConversationsGroup, applied to
   * conversation_participants.
   */
  public override suspend fun reassignParticipantsGroup(fromGroupId: Int, toGroupId: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE conversation_participants SET groupId = ? WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, toGroupId.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, fromGroupId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same binding order for settings rows. If toGroupId already holds a row for the same profileId,
   * both rows share the group afterwards, and getParticipantSettings returns just one of them.
   */
  public override suspend fun reassignParticipantSettingsGroup(fromGroupId: Int, toGroupId: Int):
      Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE messenger_participant_settings SET groupId = ? WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, toGroupId.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, fromGroupId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same binding order for receipts, which carry their own groupId independent of the
   * conversation's.
   */
  public override suspend fun reassignReceiptsGroup(fromGroupId: Int, toGroupId: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE message_receipts SET groupId = ? WHERE groupId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, toGroupId.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, fromGroupId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs the default body declared in MessengerDao inside one transaction through
   * performInTransactionSuspending. If that body throws, the writes it made are rolled back
   * together.
   */
  public override suspend fun deleteAllForGroup(groupId: Int): Unit =
      performInTransactionSuspending(__db) {
    // super@MessengerDao_Impl calls the interface's own implementation, not this override; calling
    // deleteAllForGroup directly would recurse forever.
    super@MessengerDao_Impl.deleteAllForGroup(groupId)
  }

  /**
   * Same transactional wrapper for the interface's default reassignGroup body, so a failure
   * partway through leaves no table half-moved.
   */
  public override suspend fun reassignGroup(fromGroupId: Int, toGroupId: Int): Unit =
      performInTransactionSuspending(__db) {
    super@MessengerDao_Impl.reassignGroup(fromGroupId, toGroupId)
  }

  public companion object {
    /**
     * No type converters are needed: every column maps directly to Long, String or a 0/1 integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
