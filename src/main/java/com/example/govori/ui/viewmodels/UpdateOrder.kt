package com.example.govori.ui.viewmodels

import com.example.govori.data.SetEntity

/** Persists a new display order for sets whose new order index equals their position in the list. */
internal suspend fun SetViewModel.updateOrder(reorderedSets: List<SetEntity>) {
    // Order indexes are rewritten from list position, e.g. the third item gets sortOrder 2,
    // replacing any earlier values.
    val updated = reorderedSets.mapIndexed { index, set -> set.copy(sortOrder = index) }
    setDao.updateAll(updated)
    // Each set is synced only after the batch local write.
    updated.forEach { syncSetUpsertOrQueue(it) }
}
