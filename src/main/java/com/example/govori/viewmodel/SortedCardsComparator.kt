/*
 * Orders card entities by handing every comparison to compareCardEntities.
 */
package com.example.govori.viewmodel

import com.example.govori.data.CardEntity
import com.example.govori.utils.compareCardEntities

internal object SortedCardsComparator : Comparator<CardEntity> {
    override fun compare(a: CardEntity, b: CardEntity): Int = compareCardEntities(a, b)
}
