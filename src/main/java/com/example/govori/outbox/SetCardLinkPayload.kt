/*
 * Serializable link of a card to a set; unavailable defaults to false when omitted.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class SetCardLinkPayload(
    val localSetId: Int,
    val localCardId: Int,
    val unavailable: Boolean = false
)
