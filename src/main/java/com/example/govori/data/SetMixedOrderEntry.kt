/*
 * Pairs a sort order, which may be null, with an integer boost.
 */
package com.example.govori.data

data class SetMixedOrderEntry(
    val sortOrder: Int?,
    val boost: Int
)
