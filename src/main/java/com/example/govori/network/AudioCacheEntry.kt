/*
 * Describes one cached audio file; all fields default to empty or zero values.
 */
package com.example.govori.network

data class AudioCacheEntry(
    val key: String = "",
    val voice: String = "",
    val text: String = "",
    val fileName: String = "",
    val sizeBytes: Long = 0L,
    val createdAtMillis: Long = 0L,
    val lastUsedAtMillis: Long = 0L
)
