/*
 * Bundles the sort method, category id and set id into one Triple, shaped as a suspend
 * three-argument function so it can be passed where such a transform is expected.
 */
package com.example.govori.presentation.viewmodel

import com.example.govori.ui.screens.CardSortMethod

internal class CardsCombiner : suspend (CardSortMethod, Int?, Int?) -> Triple<CardSortMethod, Int?, Int?> {
    override suspend fun invoke(sortMethod: CardSortMethod, categoryId: Int?, setId: Int?): Triple<CardSortMethod, Int?, Int?> {
        return Triple(sortMethod, categoryId, setId)
    }
}
