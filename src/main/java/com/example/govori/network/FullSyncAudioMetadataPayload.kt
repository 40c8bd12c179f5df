/*
 * Describes one cached audio entry for full sync; provider defaults to "yandex", and size_bytes
 * and both _ms fields default to 0L.
 */
package com.example.govori.network

data class FullSyncAudioMetadataPayload(
    val cache_key: String,
    val provider: String = "yandex",
    val voice: String,
    val text: String,
    val file_name: String,
    val size_bytes: Long = 0L,
    val created_at_ms: Long = 0L,
    val last_used_at_ms: Long = 0L
)
