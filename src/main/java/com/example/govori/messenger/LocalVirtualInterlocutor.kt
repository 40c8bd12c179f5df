/*
 * Builds a fixed companion conversation for a device-local group. ids derives a block of negative
 * ids from the group id. The other builders use those ids to make the conversation, its two
 * participants and the companion's voice settings. The predicates sort conversation ids by their
 * sign and by whether they match the self-feed id.
 */
package com.example.govori.messenger

import com.example.govori.data.ConversationEntity
import com.example.govori.data.ConversationParticipantEntity
import com.example.govori.data.GroupIds
import com.example.govori.data.MessengerParticipantSettingsEntity
import kotlin.math.abs

object LocalVirtualInterlocutor {
  const val NAME = "Алёна"
  const val USER_NAME = "Пользователь"
  const val SELF_TITLE = "Моя лента"
  const val VOICE_PROVIDER = "yandex"
  const val VOICE_ID = "alena"
  const val GREETING = "Привет! Давай поговорим."

  /**
   * Each group gets a block of MULTIPLIER ids, and offsets 10 to 16 stay inside it, so groups with
   * different absolute ids never share an id.
   */
  private const val MULTIPLIER = 100
  private const val OFFSET_SELF = 10
  private const val OFFSET_CONVERSATION = 11
  private const val OFFSET_USER_PROFILE = 12
  private const val OFFSET_INTERLOCUTOR_PROFILE = 13
  private const val OFFSET_USER_PARTICIPANT = 14
  private const val OFFSET_INTERLOCUTOR_PARTICIPANT = 15
  private const val OFFSET_VOICE = 16

  /** Derives negative device-local ids from a local group id; null if they would not fit in an Int. */
  fun ids(groupId: Int): LocalVirtualInterlocutorIds? {
    if (!GroupIds.isLocal(groupId)) return null
    // Long arithmetic keeps the multiply from overflowing Int. Checking only the largest offset
    // covers all seven keys. For example, an absolute group id of 3 gives base 300.
    val base = abs(groupId.toLong()) * MULTIPLIER
    if (base + OFFSET_VOICE > Int.MAX_VALUE) return null
    // Every key is negative and at most -10; base 300 gives conversation id -311 and voice id
    // -316.
    fun key(offset: Int): Int = -(base + offset).toInt()
    return LocalVirtualInterlocutorIds(
      selfConversationId = key(OFFSET_SELF),
      conversationId = key(OFFSET_CONVERSATION),
      userProfileId = key(OFFSET_USER_PROFILE),
      interlocutorProfileId = key(OFFSET_INTERLOCUTOR_PROFILE),
      userParticipantId = key(OFFSET_USER_PARTICIPANT),
      interlocutorParticipantId = key(OFFSET_INTERLOCUTOR_PARTICIPANT),
      voiceId = key(OFFSET_VOICE),
    )
  }

  /**
   * A null id is not local, and any negative id is, whether or not it was derived here.
   */
  fun isDeviceLocalConversation(conversationId: Int?): Boolean { return (conversationId ?: return false) < 0 }

  fun isVirtualConversation(groupId: Int, conversationId: Int): Boolean {
    if (!isDeviceLocalConversation(conversationId)) return false
    // If no ids can be derived for the group, every negative conversation id counts as virtual.
    val ids = ids(groupId) ?: return true
    // Any negative id except the self-feed id counts as virtual, not just ids.conversationId.
    return conversationId != ids.selfConversationId
  }

  fun isSelfConversation(groupId: Int, conversationId: Int): Boolean {
    // Zero can never match a derived id, because every derived id is negative.
    if (conversationId == 0) return false
    val ids = ids(groupId) ?: return false
    return conversationId == ids.selfConversationId
  }

  /**
   * The companion comes first, then the user; conversation() stores this list as the participants
   * JSON.
   */
  fun participants(ids: LocalVirtualInterlocutorIds): List<ConversationRowParticipant> =
    listOf(
      ConversationRowParticipant(
        profileId = ids.interlocutorProfileId,
        name = NAME,
        photoUrl = null,
        participantKind = "companion",
      ),
      ConversationRowParticipant(
        profileId = ids.userProfileId,
        name = USER_NAME,
        photoUrl = null,
        participantKind = "user",
      ),
    )

  /**
   * Makes a listed direct conversation with no unread messages, flagged as the virtual
   * interlocutor; now sets both its created and last-message times.
   */
  fun conversation(groupId: Int, ids: LocalVirtualInterlocutorIds, now: Long): ConversationEntity =
    ConversationEntity(
      id = ids.conversationId,
      groupId = groupId,
      kind = ConversationKind.DIRECT.wire,
      lastMessageAt = now,
      createdAt = now,
      title = NAME,
      unreadCount = 0,
      participantsJson = encodeConversationParticipants(participants(ids)),
      inList = true,
      virtualInterlocutor = true,
    )

  /**
   * Both rows belong to ids.conversationId and reuse the names, profile ids and kinds from
   * participants.
   */
  fun participantEntities(groupId: Int, ids: LocalVirtualInterlocutorIds, now: Long): List<ConversationParticipantEntity> =
    listOf(
      ConversationParticipantEntity(
        id = ids.interlocutorParticipantId,
        conversationId = ids.conversationId,
        groupId = groupId,
        profileId = ids.interlocutorProfileId,
        profileName = NAME,
        participantKind = "companion",
        createdAt = now,
        updatedAt = now,
      ),
      ConversationParticipantEntity(
        id = ids.userParticipantId,
        conversationId = ids.conversationId,
        groupId = groupId,
        profileId = ids.userProfileId,
        profileName = USER_NAME,
        participantKind = "user",
        createdAt = now,
        updatedAt = now,
      ),
    )

  /**
   * Binds the fixed voice provider and voice id to the companion's profile in this group, under
   * the derived voice id.
   */
  fun voiceSettings(groupId: Int, ids: LocalVirtualInterlocutorIds, now: Long): MessengerParticipantSettingsEntity =
    MessengerParticipantSettingsEntity(
      id = ids.voiceId,
      groupId = groupId,
      profileId = ids.interlocutorProfileId,
      displayName = NAME,
      voiceProvider = VOICE_PROVIDER,
      voiceId = VOICE_ID,
      updatedAt = now,
      createdAt = now,
    )
}
