package com.example.govori.network

import com.example.govori.data.SetEntity

/**
 * Orders SetEntity rows by their id, ascending, using compareValues.
 */
private class SetEntityIdComparator : Comparator<SetEntity> {
    override fun compare(o1: SetEntity, o2: SetEntity): Int = compareValues(o1.id, o2.id)
}
