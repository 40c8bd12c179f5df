/*
 * Exposes compareCards as a function-typed value for sorting cards.
 */
package com.example.govori.data.repository

import com.example.govori.domain.model.Card
import com.example.govori.utils.compareCards

internal val AllCardsComparator: (Card, Card) -> Int =
    ::compareCards
