/*
 * Carries one message receipt, with its timestamps kept as plain strings.
 */
package com.example.govori.network

/**
 * Only id is required; history_id and participant_id default to 0, and the other fields default to
 * null.
 */
data class MessageReceiptChange(
    val id: Int,
    val group_id: Int? = null,
    val conversation_id: Int? = null,
    val history_id: Int = 0,
    val participant_id: Int = 0,
    val participant_profile_id: Int? = null,
    val delivered_at: String? = null,
    val read_at: String? = null,
    val updated_at: String? = null,
)
