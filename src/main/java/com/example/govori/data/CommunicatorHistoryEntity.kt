package com.example.govori.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Запись истории коммуникатора.
 *
 * createdByAccountId — ID аккаунта, который напечатал фразу; null, если он неизвестен.
 */
@Entity(
    tableName = "communicator_history",
    indices = [Index(value = ["clientMessageId"], unique = true)]
)
/**
 * The unique index on clientMessageId rejects a second row with the same non-null value, but
 * SQLite lets any number of rows keep it null. createdAt holds Unix seconds, not milliseconds:
 * 1_700_000_000_123 ms becomes 1_700_000_000. Its default is read at each construction, and
 * updatedAt copies createdAt unless it is passed separately. Room fills in the id when a row is
 * inserted with the default 0.
 */
data class CommunicatorHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val groupId: Int = -1, // Group ID
    val backendId: Int? = null, // ID сообщения из БД
    val setId: Int? = null,
    val type: String = "card", // "card" | "assistant"
    val isPhrase: Boolean = false,
    val isLlmGenerated: Boolean = false,
    val isManuallyEdited: Boolean = false,
    val text: String,
    val cardIdsCsv: String = "",
    val createdAt: Long = System.currentTimeMillis() / 1000,
    val updatedAt: Long = createdAt,
    val localPending: Boolean = false,
    val historySource: String = "local", // "local" | "backend"
    val channel: String = "communicator", // "communicator" | "telegram_assistant" | ...
    val sender: String = "user", // "user" | "assistant"
    val comboKey: String = "",
    /**
     * Снимок карт в комбо как JSON-массив.
     */
    val cardsSnapshot: String? = null,
    val quickReplies: String? = null,
    val deliveredAt: Long? = null,
    val conversationId: Int? = null,
    val senderProfileId: Int? = null,
    val createdByAccountId: Int? = null,
    val clientMessageId: String? = null,
    /**
     * Анчор ответа: серверный id родительского сообщения (inReplyToId)
     * или локальный `id` строки-родителя (inReplyToLocalId).
     */
    val inReplyToId: Int? = null,
    val inReplyToLocalId: Int? = null,
    /**
     * Модальность ввода сообщения; по умолчанию пустая строка.
     */
    val inputMode: String = ""
)
