/*
 * Collects per-label timing statistics (call count, total and maximum nanoseconds) and formats
 * them as a one-line report. measure times a block with System.nanoTime and hands the elapsed time
 * to record, which merges it into a shared map under that map's lock, as every other reader and
 * writer does. While enabled is false, nothing new is recorded, but existing stats stay until
 * reset.
 */
package com.example.govori.utils

object CommunicatorPerf {

    @Volatile
    var enabled: Boolean = false

    data class Stat(
        val calls: Int,
        val totalNanos: Long,
        val maxNanos: Long
    ) {
        val totalMs: Double get() = totalNanos / 1_000_000.0
        val maxMs: Double get() = maxNanos / 1_000_000.0
    }

    private val stats = mutableMapOf<String, Stat>()

    fun reset() {
        synchronized(stats) { stats.clear() }
    }

    fun record(label: String, nanos: Long) {
        if (!enabled) return
        synchronized(stats) {
            // A label's first sample starts from zeros, so samples of 3 ms then 5 ms give calls 2,
            // total 8 ms, max 5 ms.
            val current = stats[label] ?: Stat(0, 0, 0)
            stats[label] = Stat(
                calls = current.calls + 1,
                totalNanos = current.totalNanos + nanos,
                maxNanos = maxOf(current.maxNanos, nanos)
            )
        }
    }

    fun snapshot(): Map<String, Stat> = synchronized(stats) { stats.toMap() }

    fun calls(label: String): Int = synchronized(stats) { stats[label]?.calls ?: 0 }

    fun report(): String {
        val entries = snapshot()
            .entries
            .sortedBy { it.key }
            .joinToString("; ") { (label, stat) ->
                "$label ×${stat.calls} = ${"%.1f".format(stat.totalMs)} мс (макс ${"%.1f".format(stat.maxMs)})"
            }
        // When nothing has been recorded, a fixed placeholder text is returned instead of an empty
        // string.
        return entries.ifEmpty { "пересчётов не было" }
    }

    inline fun <T> measure(label: String, block: () -> T): T {
        if (!enabled) return block()
        val start = System.nanoTime()
        val result = block()
        record(label, System.nanoTime() - start)
        return result
    }

    const val GRID_STATS = "сетка.счётчики"
    const val GRID_ITEMS = "сетка.модель"
}
