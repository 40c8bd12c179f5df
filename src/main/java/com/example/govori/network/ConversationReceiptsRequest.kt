/*
 * Request body setting a receipt status, read by default, on the listed message IDs.
 */
package com.example.govori.network

data class ConversationReceiptsRequest(
    val status: String = "read",
    val message_ids: List<Int>,
    val profile_id: Int? = null,
    val client_id: String? = null,
)
