/*
 * The seven ids that LocalVirtualInterlocutor.ids derives for one local group's companion setup.
 */
package com.example.govori.messenger

data class LocalVirtualInterlocutorIds(
  val selfConversationId: Int,
  val conversationId: Int,
  val userProfileId: Int,
  val interlocutorProfileId: Int,
  val userParticipantId: Int,
  val interlocutorParticipantId: Int,
  val voiceId: Int,
)
