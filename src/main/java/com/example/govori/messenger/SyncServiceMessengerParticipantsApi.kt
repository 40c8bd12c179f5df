/*
 * Implements MessengerParticipantsApi as a pass-through to SyncService, returning each Result
 * unchanged and adding no checks or conversion of its own.
 */
package com.example.govori.messenger

import com.example.govori.network.ParticipantVoiceDto
import com.example.govori.network.ParticipantVoicesResponse
import com.example.govori.network.SyncService
import com.example.govori.network.uploadUserPhoto
import java.io.File

class SyncServiceMessengerParticipantsApi(
    private val syncService: SyncService,
) : MessengerParticipantsApi {
    override suspend fun fetch(groupId: Int): Result<ParticipantVoicesResponse> {
        return syncService.getParticipantVoices(groupId)
    }

    /**
     * The patch map is forwarded untouched, so its keys and value types must already match what
     * updateParticipantVoice expects.
     */
    override suspend fun update(
        groupId: Int,
        profileId: Int,
        patch: Map<String, Any>,
    ): Result<ParticipantVoiceDto> {
        return syncService.updateParticipantVoice(groupId, profileId, patch)
    }

    override suspend fun uploadPhoto(
        userId: Int,
        photo: File,
    ): Result<String> {
        // uploadUserPhoto is an extension on SyncService that takes the file first and the user id
        // second, the reverse of this method's order. Photos are keyed by userId, not by group or
        // profile.
        return syncService.uploadUserPhoto(photo, userId)
    }
}
