/*
 * Orders CardChange values by their id, ascending, using compareValues.
 */
package com.example.govori.network

private class CardChangeIdComparator : Comparator<CardChange> {
    override fun compare(o1: CardChange, o2: CardChange): Int = compareValues(o1.id, o2.id)
}
