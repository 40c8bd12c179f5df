/*
 * Bundles order, boost, frequency and id integers as one value.
 */
package com.example.govori.utils

data class MixedSortValues(
    val order: Int,
    val boost: Int,
    val frequency: Int,
    val id: Int
)
