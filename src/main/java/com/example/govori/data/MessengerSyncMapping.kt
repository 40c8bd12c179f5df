/*
 * Turns server sync change records into local entities by merging each incoming field with the
 * previously stored row, so a null field from the server keeps the local value. Timestamp strings
 * pass through parseSyncTimestamp into epoch seconds, or null. Every mapper takes the stored row,
 * which is null on a first insert, plus a caller groupId used as a late fallback. History mapping
 * also needs set, card, combo, snapshot and quick-reply data that the caller resolves locally
 * before the call.
 */
package com.example.govori.data

import com.example.govori.network.ConversationChange
import com.example.govori.network.ConversationParticipantChange
import com.example.govori.network.HistoryChange
import com.example.govori.network.MessageReceiptChange
import com.example.govori.network.MessengerParticipantSettingsChange
import com.example.govori.network.ParticipantVoiceDto
import com.google.gson.JsonElement
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Tries three parsers in order: Instant for text ending in Z, then OffsetDateTime for an explicit
 * offset such as +02:00, then LocalDateTime read as UTC when no zone is given. Null, blank or
 * unparseable text yields null instead of throwing, so callers can chain it with the elvis
 * operator.
 */
fun parseSyncTimestamp(value: String?): Long? {
    val text = value?.trim().orEmpty()
    if (text.isEmpty()) return null
    return runCatching { Instant.parse(text).epochSecond }
        .recoverCatching { OffsetDateTime.parse(text).toEpochSecond() }
        .recoverCatching { LocalDateTime.parse(text).toEpochSecond(ZoneOffset.UTC) }
        .getOrNull()
}

/**
 * Only id, group, kind, identity key, creator and timestamps come from the change. Title, avatar,
 * canPost, unread count, last message text, participants JSON, inList and virtualInterlocutor are
 * carried over from the stored row. A conversation with no stored row therefore starts with
 * canPost true, unreadCount 0 and inList false.
 */
fun ConversationChange.toEntity(groupId: Int, existing: ConversationEntity?): ConversationEntity {
    return ConversationEntity(
        id = id,
        groupId = group_id ?: existing?.groupId ?: groupId,
        kind = kind ?: existing?.kind.orEmpty(),
        identityKey = identity_key ?: existing?.identityKey.orEmpty(),
        createdById = created_by_id ?: existing?.createdById,
        lastMessageAt = parseSyncTimestamp(last_message_at) ?: existing?.lastMessageAt,
        createdAt = parseSyncTimestamp(created_at) ?: existing?.createdAt,
        updatedAt = parseSyncTimestamp(updated_at) ?: existing?.updatedAt,
        deletedAt = parseSyncTimestamp(deleted_at) ?: existing?.deletedAt,
        title = existing?.title.orEmpty(),
        avatarUrl = existing?.avatarUrl,
        canPost = existing?.canPost ?: true,
        unreadCount = existing?.unreadCount ?: 0,
        lastMessageText = existing?.lastMessageText.orEmpty(),
        participantsJson = existing?.participantsJson,
        inList = existing?.inList ?: false,
        virtualInterlocutor = existing?.virtualInterlocutor ?: false,
    )
}

/**
 * groupId prefers the stored row over the parameter because the change carries no group field.
 * leftAt is not merged with the stored value, so a change whose left_at is null clears a recorded
 * leave time, unlike joinedAt. notificationsEnabled defaults to true.
 */
fun ConversationParticipantChange.toEntity(
    groupId: Int,
    existing: ConversationParticipantEntity?,
): ConversationParticipantEntity {
    return ConversationParticipantEntity(
        id = id,
        conversationId = conversation_id,
        groupId = existing?.groupId ?: groupId,
        profileId = profile_id,
        profileName = profile_name ?: existing?.profileName.orEmpty(),
        profilePhotoUrl = profile_photo_url ?: existing?.profilePhotoUrl,
        participantKind = participant_kind ?: existing?.participantKind.orEmpty(),
        notificationsEnabled = notifications_enabled ?: existing?.notificationsEnabled ?: true,
        lastReadHistoryId = last_read_history_id ?: existing?.lastReadHistoryId,
        joinedAt = parseSyncTimestamp(joined_at) ?: existing?.joinedAt,
        leftAt = parseSyncTimestamp(left_at),
        createdAt = parseSyncTimestamp(created_at) ?: existing?.createdAt,
        updatedAt = parseSyncTimestamp(updated_at) ?: existing?.updatedAt,
    )
}

/**
 * Same merge rule as the other mappers; groupConversationMember becomes true when neither the
 * change nor the stored row sets it.
 */
fun MessengerParticipantSettingsChange.toEntity(
    groupId: Int,
    existing: MessengerParticipantSettingsEntity?,
): MessengerParticipantSettingsEntity {
    return MessengerParticipantSettingsEntity(
        id = id,
        groupId = group_id ?: existing?.groupId ?: groupId,
        profileId = profile_id,
        displayName = display_name ?: existing?.displayName.orEmpty(),
        groupConversationMember = group_conversation_member ?: existing?.groupConversationMember ?: true,
        voiceProvider = voice_provider ?: existing?.voiceProvider,
        voiceId = voice_id ?: existing?.voiceId,
        browserVoice = browser_voice ?: existing?.browserVoice,
        assignedById = assigned_by_id ?: existing?.assignedById,
        createdAt = parseSyncTimestamp(created_at) ?: existing?.createdAt,
        updatedAt = parseSyncTimestamp(updated_at) ?: existing?.updatedAt,
    )
}

/**
 * Returns null when the DTO has no id. groupId always comes from the parameter. assignedById and
 * createdAt come only from the stored row, since the DTO has no such fields.
 */
fun ParticipantVoiceDto.toParticipantSettingsEntity(
    groupId: Int,
    existing: MessengerParticipantSettingsEntity?,
): MessengerParticipantSettingsEntity? {
    // The local named profileId holds the DTO id and fills the entity id, while the profileId
    // column is taken from profile_id.
    val profileId = id ?: return null
    return MessengerParticipantSettingsEntity(
        id = profileId,
        groupId = groupId,
        profileId = profile_id,
        displayName = display_name ?: existing?.displayName.orEmpty(),
        groupConversationMember = group_conversation_member ?: existing?.groupConversationMember ?: true,
        voiceProvider = voice_provider ?: existing?.voiceProvider,
        voiceId = voice_id ?: existing?.voiceId,
        browserVoice = browser_voice ?: existing?.browserVoice,
        assignedById = existing?.assignedById,
        createdAt = existing?.createdAt,
        updatedAt = parseSyncTimestamp(updated_at) ?: existing?.updatedAt,
    )
}

/**
 * historyId and participantId always come from the change. deliveredAt and readAt fall back to the
 * stored row, so a partial update without those fields keeps the recorded delivery and read times.
 */
fun MessageReceiptChange.toEntity(groupId: Int, existing: MessageReceiptEntity?): MessageReceiptEntity {
    return MessageReceiptEntity(
        id = id,
        groupId = group_id ?: existing?.groupId ?: groupId,
        conversationId = conversation_id ?: existing?.conversationId,
        historyId = history_id,
        participantId = participant_id,
        participantProfileId = participant_profile_id ?: existing?.participantProfileId,
        deliveredAt = parseSyncTimestamp(delivered_at) ?: existing?.deliveredAt,
        readAt = parseSyncTimestamp(read_at) ?: existing?.readAt,
        updatedAt = parseSyncTimestamp(updated_at) ?: existing?.updatedAt,
    )
}

private fun JsonElement?.jsonOrNull(): String? {
    if (this == null) return null
    if (isJsonNull) return null
    if (isJsonArray && asJsonArray.size() == 0) return null
    return toString()
}

/**
 * id is the stored row id, or 0 without one. type falls back on card count: three local card ids
 * give "phrase", one or none give "card". cardIdsCsv joins ids, so 4 and 7 become "4,7".
 * created_at and updated_at are used unparsed, and updatedAt ignores the stored value, falling to
 * created_at and then now. localPending is always cleared. The caller's comboKey wins unless
 * blank, then the server combo_key. inReplyToLocalId comes only from the stored row.
 */
fun HistoryChange.toHistoryEntity(
    groupId: Int,
    backendId: Int,
    existing: CommunicatorHistoryEntity?,
    localSetId: Int?,
    localCardIds: List<Int>,
    comboKey: String,
    now: Long,
    localCardsSnapshot: String? = null,
    localQuickReplies: String? = null,
): CommunicatorHistoryEntity {
    return CommunicatorHistoryEntity(
        id = existing?.id ?: 0,
        groupId = groupId,
        backendId = backendId,
        setId = localSetId,
        type = type ?: if (localCardIds.size > 1) "phrase" else "card",
        isPhrase = is_phrase ?: (localCardIds.size > 1),
        isLlmGenerated = is_llm_generated ?: false,
        isManuallyEdited = is_manually_edited ?: false,
        text = text ?: "",
        cardIdsCsv = localCardIds.joinToString(","),
        createdAt = created_at ?: existing?.createdAt ?: now,
        updatedAt = updated_at ?: created_at ?: now,
        localPending = false,
        historySource = existing?.historySource ?: "server",
        channel = channel ?: existing?.channel ?: "communicator",
        sender = sender ?: existing?.sender ?: "user",
        comboKey = comboKey.ifBlank { combo_key.orEmpty() },
        cardsSnapshot = localCardsSnapshot ?: existing?.cardsSnapshot,
        quickReplies = localQuickReplies ?: existing?.quickReplies,
        deliveredAt = parseSyncTimestamp(delivered_at) ?: existing?.deliveredAt,
        conversationId = conversation_id ?: existing?.conversationId,
        senderProfileId = sender_profile_id ?: existing?.senderProfileId,
        createdByAccountId = created_by_account_id ?: existing?.createdByAccountId,
        clientMessageId = client_message_id ?: existing?.clientMessageId,
        inReplyToId = in_reply_to_id ?: existing?.inReplyToId,
        inReplyToLocalId = existing?.inReplyToLocalId,
        inputMode = input_mode ?: existing?.inputMode.orEmpty(),
    )
}

/**
 * Trims the id, so "  abc " gives "abc", while a blank or whitespace-only id gives null.
 */
fun resolveHistoryClientMessageId(change: HistoryChange): String? =
    change.client_message_id?.trim()?.takeIf { it.isNotEmpty() }
