/*
 * Loads a set together with its cards and passes it, or null, to onResult.
 */
package com.example.govori.ui.viewmodels

import com.example.govori.data.SetWithCards

internal suspend fun SetViewModel.getSetWithCardsAndDeliver(
    setId: Int,
    onResult: (SetWithCards?) -> Unit,
) {
    onResult(setDao.getSetWithCards(setId))
}
