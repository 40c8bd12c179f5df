package com.example.govori.network

/** Orders backend cards by ascending id. */
internal class BackendCardIdComparator : Comparator<BackendCard> {
    /**
     * Ascending id order; equal ids compare as 0.
     */
    override fun compare(a: BackendCard, b: BackendCard): Int =
        a.id.compareTo(b.id)
}
