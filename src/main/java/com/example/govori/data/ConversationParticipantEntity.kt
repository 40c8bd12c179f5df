/*
 * Room row linking one profile to one conversation, with per-member display data, notification and
 * read state.
 */
package com.example.govori.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on conversationId plus profileId lets each profile appear at most once per
 * conversation; inserting a duplicate pair is a constraint conflict.
 */
@Entity(
    tableName = "conversation_participants",
    indices = [
        Index(value = ["conversationId"]),
        Index(value = ["groupId"]),
        Index(value = ["profileId"]),
        Index(value = ["conversationId", "profileId"], unique = true),
    ],
)
data class ConversationParticipantEntity(
    @PrimaryKey val id: Int,
    val conversationId: Int,
    val groupId: Int,
    val profileId: Int,
    val profileName: String = "",
    val profilePhotoUrl: String? = null,
    val participantKind: String = "",
    val notificationsEnabled: Boolean = true,
    val lastReadHistoryId: Int? = null,
    val joinedAt: Long? = null,
    val leftAt: Long? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
)
