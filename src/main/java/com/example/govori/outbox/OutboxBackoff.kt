/*
 * Computes retry delays that double with each attempt, starting from 2 s and capped at 5 min.
 */
package com.example.govori.outbox

/**
 * Deterministički back-off za outbox dispatcher: 2s → 4s → … → max 5 min.
 */
object OutboxBackoff {
    const val BASE_DELAY_MS: Long = 2_000L
    const val MAX_DELAY_MS: Long = 5 * 60 * 1000L

    fun delayMillis(attempts: Int): Long {
        if (attempts <= 1) return BASE_DELAY_MS
        // Attempt 3 gives exp 2, so 2000 * 4 = 8000 ms. From attempt 9 (2000 * 256) the 5-minute
        // cap applies, and clamping exp to 40 keeps the shift in range.
        val exp = (attempts - 1).coerceIn(0, 40)
        val multiplier = 1L shl exp
        val unclamped = if (exp >= 40) MAX_DELAY_MS else BASE_DELAY_MS * multiplier
        return unclamped.coerceAtMost(MAX_DELAY_MS).takeIf { it > 0L } ?: MAX_DELAY_MS
    }

    fun nextAttemptAt(attempts: Int, now: Long): Long =
        now + delayMillis(attempts)
}
