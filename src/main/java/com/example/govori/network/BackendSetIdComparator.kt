/*
 * Orders BackendSet values by id, ascending, using compareValues.
 */
package com.example.govori.network

private class BackendSetIdComparator : Comparator<BackendSet> {
    override fun compare(o1: BackendSet, o2: BackendSet): Int = compareValues(o1.id, o2.id)
}
