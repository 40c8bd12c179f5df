package com.example.govori.network

/** Orders backend categories by ascending id. */
internal class BackendCategoryIdComparator : Comparator<BackendCategory> {
    /**
     * Ascending id order; equal ids compare as 0.
     */
    override fun compare(a: BackendCategory, b: BackendCategory): Int =
        a.id.compareTo(b.id)
}
