package com.example.govori.utils

object CardUsageTime {
    /** Upper bound: 32-bit signed seconds. */
    const val MAX_SECONDS = Int.MAX_VALUE.toLong()

    fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    /** Accepts epoch seconds or epoch milliseconds; clamps to [0, MAX_SECONDS]. */
    fun toSeconds(value: Long?): Long? {
        if (value == null) return null
        // Anything above MAX_SECONDS is read as milliseconds. For example, 1700000000000 becomes
        // 1700000000.
        val seconds = if (value > MAX_SECONDS) value / 1000 else value
        // Negative input clamps to 0, and a millisecond value that is still too large clamps to
        // MAX_SECONDS.
        return seconds.coerceIn(0L, MAX_SECONDS)
    }
}
