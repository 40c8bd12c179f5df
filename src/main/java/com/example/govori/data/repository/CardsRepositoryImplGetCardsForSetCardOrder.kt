/*
 * Stateless ordering function that returns compareCards' verdict unchanged; the set flow's
 * collector sorts with it.
 */
package com.example.govori.data.repository

import com.example.govori.domain.model.Card
import com.example.govori.utils.compareCards

internal object CardsRepositoryImplGetCardsForSetCardOrder : Function2<Card, Card, Int> {
    override fun invoke(left: Card, right: Card): Int {
        return compareCards(left, right)
    }
}
