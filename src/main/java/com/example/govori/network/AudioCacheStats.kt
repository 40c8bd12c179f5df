/*
 * Cache totals and limits, with sizes in bytes; all default to zero.
 */
package com.example.govori.network

data class AudioCacheStats(
    val entryCount: Int = 0,
    val sizeBytes: Long = 0L,
    val maxSizeBytes: Long = 0L,
    val maxAgeDays: Long = 0L
)
