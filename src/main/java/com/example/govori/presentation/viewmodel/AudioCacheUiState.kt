/*
 * Immutable cache figures: entry count, byte size, size limit, age limit.
 */
package com.example.govori.presentation.viewmodel

data class AudioCacheUiState(
    val entryCount: Int = 0,
    val sizeBytes: Long = 0,
    val maxSizeBytes: Long = 0,
    val maxAgeDays: Long = 0
)
