package com.example.govori.data.repository

import com.example.govori.domain.model.Card

// Wraps a two-argument compare function as a Comparator.
internal class CardComparatorAdapter(private val function: Function2<Card, Card, Int>) : Comparator<Card> {
    /**
     * Result sign follows the wrapped function: negative puts o1 first, zero means equal, positive
     * puts o2 first.
     */
    override fun compare(o1: Card, o2: Card): Int {
        return function.invoke(o1, o2)
    }
}
