/*
 * The admin tree's order, boost and move helpers. They all decide the same way: linkOf looks for a
 * link between the item and the viewed set. If there is one, the change is written to that link
 * row in a coroutine on the given scope, then pushed to the server. If not, the item itself is
 * updated through its view model at once. Category and parent changes always go to the item
 * itself, and only order and boost follow the link.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.runtime.State
import com.example.govori.data.CategoryEntity
import com.example.govori.data.SetCardCrossRef
import com.example.govori.data.SetCategoryCrossRef
import com.example.govori.domain.model.Card
import com.example.govori.domain.model.Category
import com.example.govori.network.SetCardPushChange
import com.example.govori.network.SyncPushChanges
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.CategoriesViewModel
import com.example.govori.ui.screens.AdminTreeSortOrderUpdate
import com.example.govori.utils.BOOST_NONE
import com.example.govori.utils.getDescendantIds
import com.example.govori.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Order and boost changes made in the admin tree. While a set is viewed, an item linked to that
// set keeps its order and boost on the link (the set's own order); otherwise, and for items outside
// the set, they are the item's own global order and boost, saved through the view models.

/** The category and every category below it. */
internal fun collectCategoryTreeIds(categories: List<CategoryEntity>, categoryId: Int): Set<Int> =
    linkedSetOf(categoryId) + getDescendantIds(categories, categoryId, { it.id }, { it.parentId }, { it.sortOrder })

/** Sets the card's boost to [delta]: 1 moves it up, -1 down, 0 resets it. */
internal fun updateCardBoostForCurrentContext(
    cards: List<Card>,
    viewedSetId: Int?,
    viewedSetCardRefs: List<SetCardCrossRef>,
    adminActionScope: CoroutineScope,
    cardsViewModel: CardsViewModel,
    mainViewModel: MainViewModel,
    cardId: Int,
    delta: Int,
) {
    // With no viewed set, or with the card not linked to it, ref is null and the card's global
    // boost is changed instead.
    val ref = viewedSetCardRefs.linkOf(viewedSetId, cardId)
    if (ref != null) {
        // The link's current order is kept and only its boost changes.
        adminActionScope.launch { writeSetCardOrder(mainViewModel, ref, ref.sortOrder, delta) }
    } else {
        // A card that is missing from the list is ignored.
        cards.find { it.id == cardId }?.let { cardsViewModel.updateCard(it.copy(boost = delta)) }
    }
}

/** Sets the category's boost to [delta]: 1 moves it up, -1 down, 0 resets it. */
internal fun updateCategoryBoostForCurrentContext(
    viewedSetId: Int?,
    viewedSetCategoryRefs: List<SetCategoryCrossRef>,
    adminActionScope: CoroutineScope,
    categoriesViewModel: CategoriesViewModel,
    domainCategories: State<List<Category>>,
    mainViewModel: MainViewModel,
    categoryId: Int,
    delta: Int,
) {
    val ref = viewedSetCategoryRefs.linkOf(viewedSetId, categoryId)
    if (ref != null) {
        adminActionScope.launch { writeSetCategoryOrder(mainViewModel, ref, ref.sortOrder, delta) }
    } else {
        domainCategories.value.find { it.id == categoryId }
            ?.let { categoriesViewModel.updateCategory(it.copy(boost = delta)) }
    }
}

/**
 * Puts the card into [targetCategoryId] (null: outside every category) at [targetSortOrder], with
 * its boost reset. The category is the card's own; the order goes on the set link while the card
 * is in the viewed set.
 */
internal fun moveCardInCurrentContext(
    cards: List<Card>,
    cardsViewModel: CardsViewModel,
    viewedSetId: Int?,
    viewedSetCardRefs: List<SetCardCrossRef>,
    adminActionScope: CoroutineScope,
    mainViewModel: MainViewModel,
    cardId: Int,
    targetCategoryId: Int?,
    targetSortOrder: Int,
) {
    // An unknown card id does nothing. No link is touched either.
    val card = cards.find { it.id == cardId } ?: return
    val ref = viewedSetCardRefs.linkOf(viewedSetId, cardId)
    if (ref != null) {
        // The category belongs to the card itself, so it is saved globally, and only when it
        // really changes. The order goes to the link.
        if (card.categoryId != targetCategoryId) cardsViewModel.updateCard(card.copy(categoryId = targetCategoryId))
        // A move always clears the boost, so the new position is not overridden by an earlier
        // boost.
        adminActionScope.launch { writeSetCardOrder(mainViewModel, ref, targetSortOrder, BOOST_NONE) }
    } else {
        cardsViewModel.updateCard(card.copy(categoryId = targetCategoryId, sortOrder = targetSortOrder, boost = BOOST_NONE))
    }
}

/**
 * Puts the category under [targetParentId] (null: top level) at [targetSortOrder], with its boost
 * reset. A move under itself or under one of its own subcategories is ignored.
 */
internal fun moveCategoryInCurrentContext(
    categoriesViewModel: CategoriesViewModel,
    viewedSetId: Int?,
    viewedSetCategoryRefs: List<SetCategoryCrossRef>,
    adminActionScope: CoroutineScope,
    domainCategories: State<List<Category>>,
    mainViewModel: MainViewModel,
    categoryId: Int,
    targetParentId: Int?,
    targetSortOrder: Int,
) {
    // The categories are read from the State when the call is made, so the cycle check sees the
    // current tree.
    val categories = domainCategories.value
    val category = categories.find { it.id == categoryId } ?: return
    // Stops cycles. With A above B above C, moving A under A, B or C does nothing. A null target,
    // meaning top level, is always allowed.
    if (targetParentId != null &&
        (targetParentId == categoryId ||
            targetParentId in getDescendantIds(categories, categoryId, { it.id }, { it.parentId }, { it.sortOrder }))
    ) return
    val ref = viewedSetCategoryRefs.linkOf(viewedSetId, categoryId)
    if (ref != null) {
        // As with cards, the parent is saved on the category itself and the order on the link.
        if (category.parentId != targetParentId) categoriesViewModel.updateCategory(category.copy(parentId = targetParentId))
        adminActionScope.launch { writeSetCategoryOrder(mainViewModel, ref, targetSortOrder, BOOST_NONE) }
    } else {
        categoriesViewModel.updateCategory(category.copy(parentId = targetParentId, sortOrder = targetSortOrder, boost = BOOST_NONE))
    }
}

/** Saves the order and boost of every card and category of one reordered level of the tree. */
internal fun reorderItemsInCurrentContext(
    viewedSetId: Int?,
    adminActionScope: CoroutineScope,
    cards: List<Card>,
    viewedSetCardRefs: List<SetCardCrossRef>,
    mainViewModel: MainViewModel,
    viewedSetCategoryRefs: List<SetCategoryCrossRef>,
    domainCategories: State<List<Category>>,
    cardsViewModel: CardsViewModel,
    categoriesViewModel: CategoriesViewModel,
    orderUpdates: List<AdminTreeSortOrderUpdate>,
) {
    // Link writes are gathered and run one after another in a single coroutine, in the order of
    // the updates. Global updates for items with no link are sent to the view models at once. Any
    // item type other than "card" or "category" is skipped.
    val setWrites = mutableListOf<suspend () -> Unit>()
    orderUpdates.forEach { update ->
        when (update.itemType) {
            "card" -> {
                val ref = viewedSetCardRefs.linkOf(viewedSetId, update.itemId)
                if (ref != null) {
                    setWrites += { writeSetCardOrder(mainViewModel, ref, update.sortOrder, update.boost) }
                } else {
                    cards.find { it.id == update.itemId }
                        ?.let { cardsViewModel.updateCard(it.copy(sortOrder = update.sortOrder, boost = update.boost)) }
                }
            }
            "category" -> {
                val ref = viewedSetCategoryRefs.linkOf(viewedSetId, update.itemId)
                if (ref != null) {
                    setWrites += { writeSetCategoryOrder(mainViewModel, ref, update.sortOrder, update.boost) }
                } else {
                    domainCategories.value.find { it.id == update.itemId }
                        ?.let { categoriesViewModel.updateCategory(it.copy(sortOrder = update.sortOrder, boost = update.boost)) }
                }
            }
        }
    }
    // No coroutine is launched when every item was outside the viewed set.
    if (setWrites.isNotEmpty()) adminActionScope.launch { setWrites.forEach { it() } }
}

/**
 * A null set id returns null without searching, which sends the caller down the global path.
 */
private fun List<SetCardCrossRef>.linkOf(setId: Int?, cardId: Int): SetCardCrossRef? =
    setId?.let { id -> firstOrNull { it.setId == id && it.cardId == cardId } }

private fun List<SetCategoryCrossRef>.linkOf(setId: Int?, categoryId: Int): SetCategoryCrossRef? =
    setId?.let { id -> firstOrNull { it.setId == id && it.categoryId == categoryId } }

/**
 * Rewrites a set-card link with a new order and boost (the link's key is the set and the card, so
 * the row is replaced) and sends it to the server. A link the server does not know yet, or a
 * failed send, leaves the change on this device only.
 */
private suspend fun writeSetCardOrder(mainViewModel: MainViewModel, ref: SetCardCrossRef, sortOrder: Int?, boost: Int) {
    // Deleting and then inserting the copy replaces the row. The copy keeps the set and card ids,
    // so the key stays the same.
    mainViewModel.setDao.deleteSetCardCrossRef(ref)
    mainViewModel.setDao.insertSetCardCrossRef(ref.copy(sortOrder = sortOrder, boost = boost))
    // The local row is already rewritten. If the set or card has no backend id, the function
    // returns before sending anything.
    val setBackendId = mainViewModel.setDao.getById(ref.setId)?.backendId ?: return
    val cardBackendId = mainViewModel.cardDao.getCardById(ref.cardId)?.backendId ?: return
    // The sync version is the one the link had before this change.
    val change = SetCardPushChange("update", setBackendId, cardBackendId, order = sortOrder, boost = boost, sync_version = ref.syncVersion)
    // The result of the push is not checked. On failure, the local row keeps the new order.
    mainViewModel.syncService.pushChanges(SyncPushChanges(set_cards = listOf(change)))
}

/** As [writeSetCardOrder], for a set-category link. */
private suspend fun writeSetCategoryOrder(mainViewModel: MainViewModel, ref: SetCategoryCrossRef, sortOrder: Int?, boost: Int) {
    // Here the push is not guarded by backend ids. The set and category are passed to SyncService
    // by their local ids.
    mainViewModel.setDao.deleteSetCategoryCrossRef(ref)
    mainViewModel.setDao.insertSetCategoryCrossRef(ref.copy(sortOrder = sortOrder, boost = boost))
    mainViewModel.syncService.pushSetCategoryUpdate(ref.setId, ref.categoryId)
}
