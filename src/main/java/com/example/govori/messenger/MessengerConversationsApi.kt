/*
 * A suspending fetch of one group's conversations that carries any failure inside the Result.
 */
package com.example.govori.messenger

import com.example.govori.network.ConversationsResponse

interface MessengerConversationsApi {
    suspend fun fetch(groupId: Int): Result<ConversationsResponse>
}
