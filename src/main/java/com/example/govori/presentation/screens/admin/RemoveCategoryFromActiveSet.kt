/*
 * Unlinks the given categories and cards from one set. For each link it deletes the local
 * cross-reference row, then either queues the unlink in the outbox or pushes it to the sync
 * service. All category links are handled first, then all card links, one at a time in sequence.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.data.SetCardCrossRef
import com.example.govori.data.SetCategoryCrossRef
import com.example.govori.viewmodel.MainViewModel

internal suspend fun removeCategoryFromActiveSet(
    categoryIds: Set<Int>,
    cardIdsInTree: Set<Int>,
    mainViewModel: MainViewModel,
    setId: Int,
    queueSetChangesWithoutRemote: Boolean,
) {
    for (categoryId in categoryIds) {
        mainViewModel.setDao.deleteSetCategoryCrossRef(
            SetCategoryCrossRef(setId = setId, categoryId = categoryId)
        )
        // When the flag is true, no remote call is made and the outbox holds the change until
        // later.
        if (queueSetChangesWithoutRemote) {
            mainViewModel.outbox.enqueueSetCategoryUnlink(setId, categoryId)
        } else {
            // A failed remote delete is queued in the outbox instead
            mainViewModel.syncService.pushSetCategoryDelete(setId, categoryId).getOrElse {
                mainViewModel.outbox.enqueueSetCategoryUnlink(setId, categoryId)
            }
        }
    }

    // Card links are removed only for ids passed in cardIdsInTree, so an empty set leaves every
    // card link untouched.
    for (cardId in cardIdsInTree) {
        mainViewModel.setDao.deleteSetCardCrossRef(
            SetCardCrossRef(setId = setId, cardId = cardId)
        )
        if (queueSetChangesWithoutRemote) {
            mainViewModel.outbox.enqueueSetCardUnlink(setId, cardId)
        } else {
            mainViewModel.syncService.pushSetCardDelete(setId, cardId).getOrElse {
                mainViewModel.outbox.enqueueSetCardUnlink(setId, cardId)
            }
        }
    }
}
