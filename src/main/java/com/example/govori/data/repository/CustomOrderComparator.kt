/*
 * Function-typed alias of compareCards for ordering domain cards.
 */
package com.example.govori.data.repository

import com.example.govori.domain.model.Card
import com.example.govori.utils.compareCards

internal val CustomOrderComparator: (Card, Card) -> Int =
    ::compareCards
