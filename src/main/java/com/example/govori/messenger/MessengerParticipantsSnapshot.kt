/*
 * Holds an immutable participant list together with the viewer's rights. canManage and
 * currentProfileId decide what is visible and what may be edited. replace and withPhoto return
 * changed copies, which the repository publishes.
 */
package com.example.govori.messenger

data class MessengerParticipantsSnapshot(
    val participants: List<MessengerParticipant> = emptyList(),
    val canManage: Boolean = false,
    val currentProfileId: Int? = null,
) {
    /**
     * Example: with canManage false and currentProfileId 5, only the entry with profileId 5 is
     * listed; managers see everyone.
     */
    val visibleParticipants: List<MessengerParticipant>
        get() = if (canManage) participants
        else participants.filter { it.profileId == currentProfileId }

    /**
     * Only managers ever see a participant as muted, and never one whose membership is locked.
     */
    fun isMuted(participant: MessengerParticipant): Boolean =
        canManage && !participant.groupConversationMemberLocked && !participant.groupConversationMember

    fun canEdit(participant: MessengerParticipant): Boolean =
        canManage || participant.profileId == currentProfileId

    fun canToggleGroupMember(participant: MessengerParticipant): Boolean =
        canManage && !participant.groupConversationMemberLocked

    /**
     * The photo upload is addressed by userId, so a participant without one cannot get a photo.
     */
    fun canUploadPhoto(participant: MessengerParticipant): Boolean {
        if (participant.userId == null) return false
        // Курсант может менять фото себе; админ — всем ученикам.
        return participant.profileId == currentProfileId || (canManage && participant.isStudent)
    }

    fun replace(participant: MessengerParticipant): MessengerParticipantsSnapshot =
        copy(
            participants = participants.map { item ->
                if (item.profileId == participant.profileId) participant else item
            },
        )

    /**
     * A blank URL is stored as null, which clears the photo.
     */
    fun withPhoto(profileId: Int, photoUrl: String?): MessengerParticipantsSnapshot =
        copy(
            participants = participants.map { item ->
                if (item.profileId == profileId) item.copy(photoUrl = photoUrl?.takeIf { it.isNotBlank() })
                else item
            },
        )
}
