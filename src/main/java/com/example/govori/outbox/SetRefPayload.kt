/*
 * Serializable payload that refers to a set only by its local id.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class SetRefPayload(val localSetId: Int)
