/*
 * Room row for one conversation in a group. It holds the conversation's summary (title, last
 * message text, unread count) and its flags, and can carry participants inline as a JSON string.
 */
package com.example.govori.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Every index leads with groupId, so queries scoped to one group can use them.
 */
@Entity(
    tableName = "conversations",
    indices = [
        Index(value = ["groupId"]),
        Index(value = ["groupId", "lastMessageAt"]),
        Index(value = ["groupId", "inList"]),
        Index(value = ["groupId", "deletedAt"]),
        Index(value = ["groupId", "identityKey"]),
    ],
)
data class ConversationEntity(
    @PrimaryKey val id: Int,
    val groupId: Int,
    val kind: String = "",
    val identityKey: String = "",
    val createdById: Int? = null,
    val lastMessageAt: Long? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val deletedAt: Long? = null,
    val title: String = "",
    val avatarUrl: String? = null,
    val canPost: Boolean = true,
    val unreadCount: Int = 0,
    val lastMessageText: String = "",
    val participantsJson: String? = null,
    val inList: Boolean = false,
    val virtualInterlocutor: Boolean = false,
)
