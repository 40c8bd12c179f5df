/*
 * Orders audio cache entries by voice in compareValues' natural ascending order.
 */
package com.example.govori.network

import kotlin.comparisons.compareValues

internal class AudioCacheVoiceComparator : Comparator<AudioCacheEntry> {
    override fun compare(o1: AudioCacheEntry, o2: AudioCacheEntry): Int = compareValues(o1.voice, o2.voice)
}
