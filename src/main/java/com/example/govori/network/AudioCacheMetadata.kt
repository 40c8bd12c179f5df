/*
 * Versioned map of cache entries by string key, empty by default.
 */
package com.example.govori.network

data class AudioCacheMetadata(
    val version: Int = 1,
    val entries: Map<String, AudioCacheEntry> = emptyMap()
)
