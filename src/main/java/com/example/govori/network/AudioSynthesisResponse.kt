/*
 * Holds one audio synthesis result returned over the network, covering both the success fields and
 * the status, message and error fields.
 */
package com.example.govori.network

/**
 * Every property has a default, so an instance can be built from any subset of fields; only ids is
 * non-null, defaulting to an empty list.
 */
data class AudioSynthesisResponse(
    val id: Int? = null,
    val user_id: Int? = null,
    val group_id: Int? = null,
    val text: String? = null,
    val voice: String? = null,
    val emotion: String? = null,
    val lang: String? = null,
    val speed: Double? = null,
    val ids: List<Int> = emptyList(),
    val file_name: String? = null,
    val created_at: String? = null,
    val url: String? = null,
    val status: String? = null,
    val message: String? = null,
    val error: String? = null
)
