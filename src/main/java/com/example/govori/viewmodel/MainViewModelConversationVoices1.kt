package com.example.govori.viewmodel

import com.example.govori.data.GroupIds
import com.example.govori.messenger.ParticipantVoices
import com.example.govori.messenger.knownParticipantVoices

/**
 * Marks the participant voices as known when the current group id equals [groupId],
 * or when [groupId] is not server backed.
 */
internal class MainViewModelConversationVoices1(
    private val groupId: Int
) : suspend (ParticipantVoices, Int?) -> ParticipantVoices? {
    /**
     * When groupId is not server backed, voices are always known whatever currentGroupId is; a
     * null currentGroupId counts as a mismatch otherwise.
     */
    override suspend operator fun invoke(voices: ParticipantVoices, currentGroupId: Int?): ParticipantVoices? =
        knownParticipantVoices(voices, currentGroupId == groupId || !GroupIds.isServerBacked(groupId))
}
