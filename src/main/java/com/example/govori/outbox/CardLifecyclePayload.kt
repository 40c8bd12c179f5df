/*
 * Serializable card reference with a local id, an optional backend id and a sync version
 * defaulting to 1.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class CardLifecyclePayload(
    val localCardId: Int,
    val backendId: Int? = null,
    val syncVersion: Int = 1
)
