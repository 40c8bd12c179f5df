/*
 * Implements MessengerSettingsApi by forwarding reads and partial updates of a group's messenger
 * settings to SyncService and returning its Result unchanged.
 */
package com.example.govori.messenger

import com.example.govori.network.MessengerSettingsDto
import com.example.govori.network.SyncService

class SyncServiceMessengerSettingsApi(
    private val syncService: SyncService,
) : MessengerSettingsApi {
    override suspend fun fetch(groupId: Int): Result<MessengerSettingsDto> {
        return syncService.getMessengerSettings(groupId)
    }

    /**
     * Unlike the participant patch, values here may be null, so a key can be sent with a null
     * value.
     */
    override suspend fun update(
        groupId: Int,
        patch: Map<String, Any?>,
    ): Result<MessengerSettingsDto> {
        return syncService.updateMessengerSettings(groupId, patch)
    }
}
