/*
 * Converts conversations from server DTOs to stored entities and from entities to UI rows, then
 * orders and formats them for the conversation list. Participants live in the entity as a Gson
 * JSON string: toEntity encodes them and toRow decodes them. Both directions share one Gson
 * instance and one list type token.
 */
package com.example.govori.messenger

import com.example.govori.data.ConversationEntity
import com.example.govori.data.parseSyncTimestamp
import com.example.govori.network.ConversationDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val conversationGson = Gson()

/**
 * The TypeToken keeps the generic element type, so Gson builds ConversationRowParticipant objects
 * instead of untyped maps.
 */
private val conversationParticipantsType: Type =
    object : TypeToken<List<ConversationRowParticipant>>() {}.type

/**
 * Uses a 24-hour clock and shows only the time, without the date.
 */
private val CONVERSATION_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Server fields win; fields the DTO lacks fall back to the stored row, then to the caller's
 * groupId. Always marks the row undeleted and listed.
 */
fun ConversationDto.toEntity(
    groupId: Int,
    existing: ConversationEntity?,
): ConversationEntity =
    ConversationEntity(
        id = id,
        groupId = group_id ?: existing?.groupId ?: groupId,
        kind = kind ?: existing?.kind ?: "",
        identityKey = existing?.identityKey.orEmpty(),
        createdById = existing?.createdById,
        lastMessageAt = parseSyncTimestamp(last_message_at)
            ?: parseSyncTimestamp(last_message?.created_at)
            ?: existing?.lastMessageAt,
        createdAt = existing?.createdAt,
        updatedAt = existing?.updatedAt,
        deletedAt = null,
        title = title.orEmpty(),
        avatarUrl = avatar_url,
        canPost = can_post,
        unreadCount = unread_count,
        lastMessageText = last_message?.text.orEmpty(),
        participantsJson = encodeConversationParticipants(participants.orEmpty().map {
            // A blank photo URL is stored as null, so later code only has to check for null.
            ConversationRowParticipant(
                profileId = it.id,
                name = it.name.orEmpty(),
                photoUrl = it.photo_url?.takeIf(String::isNotBlank),
                participantKind = it.participant_kind.orEmpty(),
            )
        }),
        inList = true,
        virtualInterlocutor = existing?.virtualInterlocutor == true,
    )

/**
 * If the participants JSON is malformed or missing, the row gets an empty participant list instead
 * of failing.
 */
fun ConversationEntity.toRow(): ConversationRow =
    ConversationRow(
        id = id,
        kind = ConversationKind.fromWire(kind),
        title = title,
        avatarUrl = avatarUrl,
        participants = decodeConversationParticipants(participantsJson),
        unreadCount = unreadCount,
        lastMessageText = lastMessageText,
        lastMessageAt = lastMessageAt,
        canPost = canPost,
        virtualInterlocutor = virtualInterlocutor,
    )

// Self conversation first, then newest message, groups before others, then higher id.
fun List<ConversationRow>.orderedForList(): List<ConversationRow> {
    // SELF maps to 0, so it sorts ahead of every other row whatever its time.
    val isSelf = compareBy<ConversationRow> { if (it.kind == ConversationKind.SELF) 0 else 1 }
    // A missing timestamp counts as 0, so a row at 100 comes before a row with null.
    val byTime = compareByDescending<ConversationRow> { it.lastMessageAt ?: 0L }
        .thenBy {
            // This applies only when two timestamps are equal: GROUP comes first, then the higher
            // id.
            if (it.kind == ConversationKind.GROUP) 0
            else 1
        }
        .thenByDescending { it.id }
    return sortedWith(isSelf.then(byTime))
}

fun formatConversationTime(epochSec: Long?, zone: ZoneId = ZoneId.systemDefault()): String {
    // Null, zero and negative values all give "". For example, 3600 in UTC gives "01:00".
    val sec = epochSec?.takeIf { it > 0 } ?: return ""
    return Instant.ofEpochSecond(sec).atZone(zone).format(CONVERSATION_TIME_FORMAT)
}

fun encodeConversationParticipants(participants: List<ConversationRowParticipant>): String? {
    // An empty list is stored as null, and decoding null gives back an empty list.
    if (participants.isEmpty()) return null
    return conversationGson.toJson(participants)
}

fun decodeConversationParticipants(raw: String?): List<ConversationRowParticipant> {
    if (raw.isNullOrBlank()) return emptyList()
    // Parse errors become an empty list, and null entries in the JSON array are dropped.
    return runCatching { conversationGson.fromJson<List<ConversationRowParticipant?>>(raw, conversationParticipantsType) }
        .getOrNull()
        .orEmpty()
        .filterNotNull()
}
