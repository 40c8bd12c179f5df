/*
 * Orders CategoryChange values by their id, ascending, using compareValues.
 */
package com.example.govori.network

private class CategoryChangeIdComparator : Comparator<CategoryChange> {
    override fun compare(o1: CategoryChange, o2: CategoryChange): Int = compareValues(o1.id, o2.id)
}
