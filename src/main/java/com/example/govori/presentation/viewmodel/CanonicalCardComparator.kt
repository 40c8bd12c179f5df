/*
 * Singleton comparator that hands every comparison to compareCards, giving card lists one shared
 * order.
 */
package com.example.govori.presentation.viewmodel

import com.example.govori.domain.model.Card
import com.example.govori.utils.compareCards

internal object CanonicalCardComparator : Comparator<Card> {
    override fun compare(a: Card, b: Card): Int = compareCards(a, b)
}
