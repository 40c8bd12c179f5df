/*
 * Only the first caller that finds running false runs the pull loop; callers arriving during a
 * pull just set requestedAgain and return, and the loop repeats until a pass ends with no new
 * request.
 */
package com.example.govori.network

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Запускає не більше одного pull одночасно; запити, що надходять під час
 * виконання, зливаються в один повторний прохід.
 */
class RealtimePullCoalescer(
    private val pull: suspend () -> Unit
) {
    private val mutex = Mutex()
    private var requestedAgain = false
    private var running = false

    suspend fun request() {
        val shouldStart = mutex.withLock {
            if (running) {
                requestedAgain = true
                false
            } else {
                running = true
                true
            }
        }
        if (!shouldStart) return
        try {
            while (true) {
                // Cleared before pulling, so requests made during this pull cause exactly one more
                // pass.
                mutex.withLock { requestedAgain = false }
                runCatching { pull() }
                val again = mutex.withLock { requestedAgain }
                if (!again) break
            }
        } finally {
            // Both flags are reset even on an exception or cancellation, so a later request can
            // start a new loop.
            mutex.withLock {
                running = false
                requestedAgain = false
            }
        }
    }
}
