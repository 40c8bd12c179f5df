/*
 * Serializable record of a local card's unavailable flag; backend id defaults to null and sync
 * version to 1.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class CardAvailabilityPayload(
    val localCardId: Int,
    val backendId: Int? = null,
    val syncVersion: Int = 1,
    val unavailable: Boolean
)
