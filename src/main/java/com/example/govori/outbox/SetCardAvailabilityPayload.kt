/*
 * Serializable flag marking a card unavailable or available within a set, by local ids.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class SetCardAvailabilityPayload(
    val localSetId: Int,
    val localCardId: Int,
    val unavailable: Boolean
)
