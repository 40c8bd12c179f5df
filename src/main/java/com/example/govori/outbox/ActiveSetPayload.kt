/*
 * kotlinx.serialization can encode this payload; its one local set id may be null.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class ActiveSetPayload(val localSetId: Int?)
