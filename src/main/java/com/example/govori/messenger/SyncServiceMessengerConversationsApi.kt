/*
 * Implements MessengerConversationsApi by passing a group's conversation fetch straight to
 * SyncService and returning its Result as is.
 */
package com.example.govori.messenger

import com.example.govori.network.ConversationsResponse
import com.example.govori.network.SyncService

class SyncServiceMessengerConversationsApi(
    private val syncService: SyncService,
) : MessengerConversationsApi {
    override suspend fun fetch(groupId: Int): Result<ConversationsResponse> {
        return syncService.getConversations(groupId)
    }
}
