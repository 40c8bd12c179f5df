/*
 * Links a group of categories, and every card belonging to them, to one set, first in the local
 * database and then toward the remote side. Categories are handled first and cards second, and
 * both follow the same three steps. A link is inserted locally only if the viewed refs don't
 * already hold it. The change is then either queued in the outbox or pushed right away. A push
 * that fails is queued as well.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.data.CategoryEntity
import com.example.govori.data.SetCardCrossRef
import com.example.govori.data.SetCategoryCrossRef
import com.example.govori.domain.model.Card
import com.example.govori.viewmodel.MainViewModel

internal suspend fun onAddCategoryToActiveSet(categoryIds: Set<Int>, cards: List<Card>, categoryById: Map<Int, CategoryEntity>, viewedSetCategoryRefs: List<SetCategoryCrossRef>, mainViewModel: MainViewModel, setId: Int, queueSetChangesWithoutRemote: Boolean, viewedSetCardRefs: List<SetCardCrossRef>) {
    for (categoryId in categoryIds) {
        // Ids missing from categoryById are skipped here, but their cards are still linked below,
        // since the card filter uses categoryIds alone.
        val category = categoryById[categoryId] ?: continue
        val existingRef = viewedSetCategoryRefs.firstOrNull { it.categoryId == categoryId }
        if (existingRef == null) {
            mainViewModel.setDao.insertSetCategoryCrossRef(
                SetCategoryCrossRef(setId = setId, categoryId = categoryId, sortOrder = category.sortOrder, boost = 0)
            )
        }
        // This runs whether or not the link already existed, so an existing link is still queued
        // or pushed again.
        if (queueSetChangesWithoutRemote) {
            mainViewModel.outbox.enqueueSetCategoryLink(setId, categoryId)
        } else {
            // A failed push falls back to the outbox, so the change waits for a later sync instead
            // of being lost.
            mainViewModel.syncService.pushSetCategoryCreate(setId, categoryId).onFailure {
                mainViewModel.outbox.enqueueSetCategoryLink(setId, categoryId)
            }
        }
    }
    // Cards with a null categoryId never match and stay out of the set.
    val categoryCards = cards.filter { it.categoryId != null && it.categoryId in categoryIds }
    for (card in categoryCards) {
        val existingRef = viewedSetCardRefs.firstOrNull { it.cardId == card.id }
        // A card already in the set keeps its link as it is; a new one takes the card's sortOrder
        // and boost 0.
        if (existingRef == null) {
            mainViewModel.setDao.insertSetCardCrossRef(
                SetCardCrossRef(setId = setId, cardId = card.id, sortOrder = card.sortOrder, boost = 0)
            )
        }
        if (queueSetChangesWithoutRemote) {
            mainViewModel.outbox.enqueueSetCardLink(setId, card.id)
        } else {
            mainViewModel.syncService.pushSetCardCreate(setId, card.id).onFailure {
                mainViewModel.outbox.enqueueSetCardLink(setId, card.id)
            }
        }
    }
}
