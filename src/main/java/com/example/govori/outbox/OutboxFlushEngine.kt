/*
 * Drains due outbox rows for the active group one at a time, while the coroutine stays active and
 * isOnline holds. Each successful dispatch is deleted, and each failed one is rescheduled through
 * OutboxBackoff. Thrown exceptions and false results both raise the attempt count and set a new
 * next attempt time, but only exceptions record an error message. The returned earliest next
 * attempt lets a caller schedule the next drain.
 */
package com.example.govori.outbox

import com.example.govori.data.OutboxDao
import com.example.govori.data.OutboxEventEntity
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Prolazi kroz dospele unose i šalje ih preko [dispatch].
 */
class OutboxFlushEngine(
    private val dao: OutboxDao,
    private val isOnline: () -> Boolean,
    private val dispatch: suspend (OutboxEventEntity) -> Boolean,
    private val activeGroupId: () -> Int,
    private val canDrainQueue: () -> Boolean = { true },
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val sendDelayMs: Long = DEFAULT_SEND_DELAY_MS,
) {
    /** @return najraniji preostali `nextAttemptAt` za aktivnu grupu, ili null ako ga nema */
    suspend fun drainDue(): Long? {
        // Red se ne prazni; vraća se samo vreme sledećeg pokušaja.
        if (!canDrainQueue()) {
            return dao.getEarliestNextAttempt(activeGroupId())
        }
        while (coroutineContext.isActive) {
            if (!isOnline()) break
            val now = clock()
            // The group and the time are read again on every pass, so a group switch during the
            // loop applies from the next row.
            val row = dao.getNextDue(activeGroupId(), now) ?: break
            val success = try {
                dispatch(row)
            } catch (e: Exception) {
                val errMsg = e.message ?: e.javaClass.simpleName
                // A row with 2 attempts becomes attempt 3, which gives an 8000 ms delay from the
                // current clock.
                val nextAttempts = row.attempts + 1
                val nextAt = OutboxBackoff.nextAttemptAt(nextAttempts, clock())
                dao.incrementAttempts(row.id, errMsg)
                dao.scheduleRetry(row.id, nextAt, errMsg)
                continue
            }
            if (success) {
                dao.deleteById(row.id)
                // The pause follows successful sends only, so after a failure the loop moves on
                // without waiting.
                if (sendDelayMs > 0) delay(sendDelayMs)
            } else {
                val nextAt = OutboxBackoff.nextAttemptAt(row.attempts + 1, clock())
                dao.incrementAttempts(row.id, null)
                dao.scheduleRetry(row.id, nextAt, null)
            }
        }
        return dao.getEarliestNextAttempt(activeGroupId())
    }

    companion object {
        const val DEFAULT_SEND_DELAY_MS = 250L
    }
}
