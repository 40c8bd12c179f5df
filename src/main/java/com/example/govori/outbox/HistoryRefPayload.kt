/*
 * Serializable payload that carries only a local history id.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class HistoryRefPayload(
    val localHistoryId: Int,
)
