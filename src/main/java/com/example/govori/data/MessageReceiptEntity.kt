/*
 * Room table row holding one recipient's delivery and read times for one history message in a
 * group, with timestamps null until set. One index serves lookups by group, conversation and
 * message together, the other by message alone.
 */
package com.example.govori.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Per-recipient статус доставки/прочтения для сообщения в группе.
 */
@Entity(
    tableName = "message_receipts",
    indices = [
        Index(value = ["group_id", "conversation_id", "history_id"]),
        Index(value = ["history_id"]),
    ],
)
data class MessageReceiptEntity(
    @PrimaryKey
    val id: Int,
    @ColumnInfo(name = "group_id") val groupId: Int,
    @ColumnInfo(name = "conversation_id") val conversationId: Int?,
    @ColumnInfo(name = "history_id") val historyId: Int,
    @ColumnInfo(name = "participant_id") val participantId: Int,
    /** Профиль участника; может быть null. */
    @ColumnInfo(name = "participant_profile_id") val participantProfileId: Int?,
    @ColumnInfo(name = "delivered_at") val deliveredAt: Long? = null,
    @ColumnInfo(name = "read_at") val readAt: Long? = null,
    @ColumnInfo(name = "updated_at") val updatedAt: Long? = null,
)
