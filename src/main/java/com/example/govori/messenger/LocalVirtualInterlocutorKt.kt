/*
 * Makes sure the companion conversation, its participants and its voice settings exist for a local
 * group, adding or repairing rows through the DAO. Returns the derived ids, or null when none can
 * be derived.
 */
@file:JvmName("LocalVirtualInterlocutorKt")

package com.example.govori.messenger

import com.example.govori.data.MessengerDao

suspend fun ensureLocalVirtualInterlocutor(
  groupId: Int,
  messengerDao: MessengerDao,
): LocalVirtualInterlocutorIds? {
  val ids = LocalVirtualInterlocutor.ids(groupId) ?: return null
  // Timestamps are in seconds.
  val now = System.currentTimeMillis() / 1000

  val conversation = messengerDao.getConversation(ids.conversationId)
  // The conversation is rewritten if it is missing, belongs to another group or is not flagged
  // virtual; otherwise it is only put back in the list.
  if (conversation == null || conversation.groupId != groupId || !conversation.virtualInterlocutor) {
    messengerDao.upsertConversation(LocalVirtualInterlocutor.conversation(groupId, ids, now))
  } else if (!conversation.inList) {
    messengerDao.upsertConversation(conversation.copy(inList = true))
  }

  // Both participant rows are upserted on every call, so their timestamps are refreshed each time.
  LocalVirtualInterlocutor.participantEntities(groupId, ids, now).forEach { messengerDao.upsertParticipant(it) }

  // Voice settings are added only when absent, so existing settings for the companion are kept.
  if (messengerDao.getParticipantSettings(groupId, ids.interlocutorProfileId) == null) {
    messengerDao.upsertParticipantSettings(LocalVirtualInterlocutor.voiceSettings(groupId, ids, now))
  }

  return ids
}
