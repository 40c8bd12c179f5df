/*
 * Serializable delete payload with a local history id, and a backendId that is null when omitted.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class HistoryDeletePayload(
    val localHistoryId: Int,
    val backendId: Int? = null,
)
