/*
 * Fetches a set by ID from the DAO and passes it, or null, to onResult.
 */
package com.example.govori.ui.viewmodels

import com.example.govori.data.SetEntity

internal suspend fun SetViewModel.getSetAndDeliver(id: Int, onResult: (SetEntity?) -> Unit) {
    onResult(setDao.getById(id))
}
