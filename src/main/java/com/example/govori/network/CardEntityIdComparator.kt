/*
 * Orders CardEntity rows by their id, ascending, using Kotlin's compareValues.
 */
package com.example.govori.network

import com.example.govori.data.CardEntity

private class CardEntityIdComparator : Comparator<CardEntity> {
    override fun compare(o1: CardEntity, o2: CardEntity): Int = compareValues(o1.id, o2.id)
}
