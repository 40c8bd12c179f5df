/*
 * Holds one chat participant with its voice settings and builds it from the network DTO. Missing
 * or blank optional fields become defaults here, so the rest of the code never handles raw DTO
 * nulls.
 */
package com.example.govori.messenger

import com.example.govori.network.ParticipantVoiceDto

/** Участник чата с привязанным голосом озвучки. */
data class MessengerParticipant(
    val profileId: Int,
    val userId: Int? = null,
    val isStudent: Boolean = false,
    val name: String,
    val photoUrl: String?,
    val displayName: String,
    val configured: Boolean,
    val groupConversationMember: Boolean,
    val groupConversationMemberLocked: Boolean,
    val voiceProvider: String?,
    val voiceId: String?,
    val browserVoice: String?,
) {
    /** Имя для отображения: displayName, если он не пустой, иначе name. */
    val effectiveName: String get() = displayName.ifBlank { name }

    companion object {
        /**
         * Blank photo and voice strings become null, so callers only need to check for null.
         * Missing name strings become empty, and a missing membership flag means the participant
         * is a member. For example, voice_id "  " gives voiceId null, and display_name null gives
         * an empty displayName, so effectiveName falls back to name.
         */
        fun fromDto(dto: ParticipantVoiceDto): MessengerParticipant = MessengerParticipant(
            profileId = dto.profile_id,
            userId = dto.user_id,
            isStudent = dto.is_student,
            name = dto.name.orEmpty(),
            photoUrl = dto.photo_url?.ifBlank { null },
            displayName = dto.display_name.orEmpty(),
            configured = dto.configured,
            groupConversationMember = dto.group_conversation_member ?: true,
            groupConversationMemberLocked = dto.group_conversation_member_locked,
            voiceProvider = dto.voice_provider?.ifBlank { null },
            voiceId = dto.voice_id?.ifBlank { null },
            browserVoice = dto.browser_voice?.ifBlank { null },
        )
    }
}
