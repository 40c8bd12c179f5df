/*
 * Stateless comparison returning compareCards' result unchanged; the ascending reversal is applied
 * afterwards by the collector that sorts with it.
 */
package com.example.govori.data.repository

import com.example.govori.domain.model.Card
import com.example.govori.utils.compareCards

internal object CardsRepositoryImplGetCardsByUsageCountCardOrder : Function2<Card, Card, Int> {
    override fun invoke(left: Card, right: Card): Int {
        return compareCards(left, right)
    }
}
