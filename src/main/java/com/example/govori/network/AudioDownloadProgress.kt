/*
 * Tracks downloaded bytes against an expected total.
 */
package com.example.govori.network

data class AudioDownloadProgress(
    val downloadedBytes: Long,
    val totalBytes: Long
) {
    /**
     * For example, 50 of 200 bytes gives 0.25; the value is clamped to 0..1 and is null unless the
     * total is positive.
     */
    val progressFraction: Float?
        get() = if (totalBytes > 0L) {
            (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
        } else {
            null
        }
}
