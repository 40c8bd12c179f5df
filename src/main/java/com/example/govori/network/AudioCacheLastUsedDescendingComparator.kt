/*
 * Sorts audio cache entries by last-use time, newest first.
 */
package com.example.govori.network

import kotlin.comparisons.compareValues

// Most recently used entries first.
internal class AudioCacheLastUsedDescendingComparator : Comparator<AudioCacheEntry> {
    override fun compare(o1: AudioCacheEntry, o2: AudioCacheEntry): Int {
        // Passing o2 before o1 reverses the natural ascending order.
        return compareValues(o2.lastUsedAtMillis, o1.lastUsedAtMillis)
    }
}
