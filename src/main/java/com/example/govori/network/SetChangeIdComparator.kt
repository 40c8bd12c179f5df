package com.example.govori.network

/**
 * Orders SetChange values by their id, ascending, using compareValues.
 */
private class SetChangeIdComparator : Comparator<SetChange> {
    override fun compare(o1: SetChange, o2: SetChange): Int = compareValues(o1.id, o2.id)
}
