package com.example.govori.network

import kotlin.comparisons.compareValues

// Orders by the base comparator first, then by entry text.
internal class AudioCacheVoiceTextComparator(
    private val base: Comparator<AudioCacheEntry>
) : Comparator<AudioCacheEntry> {
    override fun compare(o1: AudioCacheEntry, o2: AudioCacheEntry): Int {
        val primary = base.compare(o1, o2)
        // A nonzero base result decides the order; text only breaks ties.
        if (primary != 0) return primary
        return compareValues(o1.text, o2.text)
    }
}
