package com.example.govori.messenger

import com.example.govori.network.MessengerSettingsDto

/**
 * Data-layer abstraction over the messenger settings client. Operates on the
 * wire-shaped DTOs directly so the data layer stays decoupled from the typed
 * [MessengerSettings] model used by the UI.
 */
interface MessengerSettingsApi {
    /**
     * Fetches the effective settings bundle for [groupId].
     */
    suspend fun fetch(groupId: Int): Result<MessengerSettingsDto>

    /**
     * Applies [patch] to the settings of [groupId] and returns the resulting bundle.
     */
    suspend fun update(
        groupId: Int,
        patch: Map<String, Any?>,
    ): Result<MessengerSettingsDto>
}
