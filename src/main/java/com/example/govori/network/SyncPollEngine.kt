package com.example.govori.network

import com.example.govori.outbox.OutboxBackoff
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Редкий опрос: раз в [intervalMs] зовём [pull], но ТОЛЬКО когда приложение на
 * переднем плане, онлайн и [canSync] разрешает синхронизацию.
 *
 * [canSync] — отдельный гейт от [isForeground]; без него опрос идёт при любом
 * переднем плане.
 */
class SyncPollEngine(
    private val isForeground: () -> Boolean,
    private val isOnline: () -> Boolean,
    /** Один тик: true = успех, false = сбой. */
    private val pull: suspend () -> Boolean,
    private val intervalMs: Long = DEFAULT_INTERVAL_MS,
    /** Дополнительный гейт к вызову [pull] помимо [isForeground] и [isOnline]. */
    private val canSync: () -> Boolean = { true },
) {
    /**
     * Крутит петлю до отмены корутины (`isActive` false ⇒ выходим). Пока сбоев нет,
     * спим [intervalMs]; при серии неудач пауза берётся из [OutboxBackoff] по числу
     * сбоев подряд, первый успех сбрасывает счётчик. Полный gate (foreground + online +
     * [canSync]) проверяется ПОСЛЕ сна и лишь тогда реально зовём pull. Исключение из
     * pull считается сбоем и не обрывает опрос.
     */
    suspend fun run() {
        // Count of consecutive failed ticks; it chooses the backoff delay and resets only on a
        // successful pull.
        var failures = 0
        while (coroutineContext.isActive) {
            // The sleep comes before the first pull, so the first tick fires only after a full
            // interval.
            delay(if (failures == 0) intervalMs else OutboxBackoff.delayMillis(failures))
            // When the gate is closed the tick is skipped and the failure counter is left
            // unchanged, so the backoff carries on after the app returns.
            if (isForeground() && isOnline() && canSync()) {
                // Exceptions count as a failure so the loop survives; cancellation is also an
                // Exception, but the next delay or isActive check ends the loop.
                val ok = try { pull() } catch (e: Exception) { false }
                failures = if (ok) 0 else failures + 1
            }
        }
    }

    companion object {
        /** Интервал опроса по умолчанию. */
        const val DEFAULT_INTERVAL_MS = 20_000L
    }
}
