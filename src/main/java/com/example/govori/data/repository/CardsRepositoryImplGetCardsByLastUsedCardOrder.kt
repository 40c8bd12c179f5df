/*
 * A stateless ordering function over two cards whose result is whatever compareCards returns for
 * them.
 */
package com.example.govori.data.repository

import com.example.govori.domain.model.Card
import com.example.govori.utils.compareCards

internal object CardsRepositoryImplGetCardsByLastUsedCardOrder : Function2<Card, Card, Int> {
    override fun invoke(left: Card, right: Card): Int {
        return compareCards(left, right)
    }
}
