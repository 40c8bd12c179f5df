/*
 * Holds one profile's settings within a group as an immutable value; the data class supplies
 * equality, copy and toString.
 */
package com.example.govori.data

/**
 * Only id, groupId and profileId are required; when omitted, displayName is empty,
 * groupConversationMember is true, and the rest are null.
 */
data class MessengerParticipantSettingsEntity(
    val id: Int,
    val groupId: Int,
    val profileId: Int,
    val displayName: String = "",
    val groupConversationMember: Boolean = true,
    val voiceProvider: String? = null,
    val voiceId: String? = null,
    val browserVoice: String? = null,
    val assignedById: Int? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null
)
