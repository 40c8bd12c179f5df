/*
 * Loads a set with its categories by ID and delivers it, or null, to onResult.
 */
package com.example.govori.ui.viewmodels

import com.example.govori.data.SetWithCategories

internal suspend fun SetViewModel.getSetWithCategoriesAndDeliver(
    id: Int,
    onResult: (SetWithCategories?) -> Unit,
) {
    onResult(setDao.getSetWithCategories(id))
}
