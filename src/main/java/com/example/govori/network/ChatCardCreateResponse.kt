/*
 * Response for card creation: an optional card DTO, a raw communicator_card, a created flag that
 * defaults to false, and optional set_id and warning.
 */
package com.example.govori.network

import com.google.gson.JsonElement

data class ChatCardCreateResponse(
    val card: ConversationMessageCardDto? = null,
    val communicator_card: JsonElement? = null,
    val created: Boolean = false,
    val set_id: Int? = null,
    val warning: String? = null
)
