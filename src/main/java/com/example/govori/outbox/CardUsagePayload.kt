package com.example.govori.outbox

import kotlinx.serialization.Serializable

// set_id опционален.
@Serializable
data class CardUsagePayload(val localCardId: Int, val localSetId: Int? = null)
