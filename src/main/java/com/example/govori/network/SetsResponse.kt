package com.example.govori.network

/**
 * Pairs a success flag with an optional BackendSet list and an optional error message.
 */
data class SetsResponse(
    val success: Boolean,
    val sets: List<BackendSet>? = null,
    val error: String? = null
)
