/*
 * kotlinx.serialization can encode this payload, which refers to one local event by a non-null
 * Long id.
 */
package com.example.govori.outbox

import kotlinx.serialization.Serializable

@Serializable
data class BillingUsageRefPayload(val localEventId: Long)
