/*
 * Backs the category screens: each action runs in viewModelScope, writes to the local DAOs first,
 * then tries to push the change through SyncService and falls back to the outbox when the push
 * returns a failure result or throws. The categories flow follows the active group and hides
 * soft-deleted rows. Creating a category also links it to the active set when that set exists and
 * is not deleted, giving the link its own set-scoped order. Sort values come from
 * getInsertOrderValueFromEntries or getNormalizedOrder.
 */
package com.example.govori.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.data.CardDao
import com.example.govori.data.CategoryDao
import com.example.govori.data.CategoryEntity
import com.example.govori.data.SetCategoryCrossRef
import com.example.govori.data.SetDao
import com.example.govori.network.SyncService
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.utils.InsertOrderEntry
import com.example.govori.utils.InsertPosition
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.getInsertOrderValueFromEntries
import com.example.govori.utils.getNormalizedOrder
import com.example.govori.utils.scopedToActiveGroup
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class CategoryViewModel @Inject constructor(
    private val categoryDao: CategoryDao,
    private val cardDao: CardDao,
    private val setDao: SetDao,
    private val prefsManager: PrefsManager,
    private val syncService: SyncService,
    private val outbox: OutboxDispatcher,
) : ViewModel() {

    /**
     * WhileSubscribed(5000) keeps the upstream query alive for five seconds after the last
     * collector leaves, so a quick resubscribe reuses it; collectors see an empty list until the
     * first emission.
     */
    val categories: StateFlow<List<CategoryEntity>> = prefsManager.scopedToActiveGroup { gid ->
        categoryDao.getAll(gid).map { all -> all.filter { it.deletedAt == null } }
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    fun addCategory(name: String, parentId: Int? = null, insertPosition: InsertPosition = InsertPosition.MIDDLE) {
        viewModelScope.launch {
            // Compute sort order among siblings under the same parent
            val allCategories = categoryDao.getAll(prefsManager.activeGroupId).first()
            // Siblings are matched on parentId alone, so a null parentId selects the top-level
            // categories of the active group.
            val localCategoryEntries = allCategories
                .filter { it.parentId == parentId }
                .map { InsertOrderEntry(it.sortOrder, it.boost) }

            // For nested items, consider cards in the same parent as well
            val cardEntries = cardDao.getAllCardsList(prefsManager.activeGroupId)
                .filter { it.deletedAt == null && it.categoryId == parentId }
                .map { InsertOrderEntry(it.sortOrder, it.boost) }

            // Categories and cards under one parent share a single ordering space; for example,
            // two sibling categories plus one card give three entries to place the new value
            // among.
            val insertOrderValue = getInsertOrderValueFromEntries(localCategoryEntries + cardEntries, insertPosition)

            val rid = categoryDao.insertReturningId(
                CategoryEntity(
                    groupId = prefsManager.activeGroupId,
                    name = name,
                    parentId = parentId,
                    sortOrder = insertOrderValue
                )
            )
            // Re-reading by the returned id yields the stored row, including fields left at their
            // constructor defaults such as boost, which is copied into the cross-ref below; if the
            // row can't be read back, nothing is linked or synced.
            val newCategory = categoryDao.getById(rid.toInt()) ?: return@launch

            // persist cross-ref with insertion order value relative to current set
            val currentSetId = prefsManager.activeSetId?.takeIf { id ->
                setDao.getById(id)?.let { it.deletedAt == null } == true
            }
            // currentSetId is non-null only when activeSetId is set and that set's row exists with
            // a null deletedAt.
            if (currentSetId != null) {
                // Compute position within the destination parent relative to cards and categories
                val scopedCardEntries = setDao.getSetCardOrderEntriesForParent(currentSetId, parentId)
                val scopedCategoryEntries = setDao.getSetCategoryOrderEntriesForParent(currentSetId, parentId)
                val mixedEntries = scopedCardEntries + scopedCategoryEntries
                // The set order is computed only from entries already in this set under the same
                // parent, independent of the category's own sortOrder; a null sortOrder counts as
                // 0.
                val setOrder = getInsertOrderValueFromEntries(
                    mixedEntries.map { InsertOrderEntry(it.sortOrder ?: 0, it.boost) },
                    insertPosition
                )

                setDao.insertSetCategoryCrossRef(
                    SetCategoryCrossRef(
                        setId = currentSetId,
                        categoryId = rid.toInt(),
                        sortOrder = setOrder,
                        boost = newCategory.boost,
                    ),
                )
            }

            // Sync: Push category to server
            syncCategoryUpsertOrQueue(newCategory)

            // Sync: Push set-category cross-ref to server (if set exists)
            if (currentSetId != null) {
                // Runs after the category upsert in the same coroutine, so the two pushes happen
                // one after the other.
                syncSetCategoryCreateOrQueue(currentSetId, rid.toInt())
            }
        }
    }

    /**
     * copy keeps every other field, including sortOrder; calling without parentId sets it to null
     * and moves the category to the top level.
     */
    fun updateCategory(id: Int, name: String, parentId: Int? = null) {
        viewModelScope.launch {
            val existing = categoryDao.getById(id) ?: return@launch
            // Update locally first
            val updatedCategory = existing.copy(name = name, parentId = parentId)
            persistCategoryUpdate(updatedCategory)
        }
    }

    /**
     * Saves the given entity as passed, without reloading the stored row.
     */
    fun updateCategory(category: CategoryEntity) {
        viewModelScope.launch {
            persistCategoryUpdate(category)
        }
    }

    /**
     * The row is kept with a millisecond timestamp string, which the categories flow filters out;
     * onComplete runs only after the sync attempt or enqueue finishes.
     */
    fun deleteCategory(category: CategoryEntity, onComplete: () -> Unit = {}) {
        viewModelScope.launch {
            // Soft-delete locally, then sync the delete or queue it
            val timestamp = System.currentTimeMillis().toString()
            categoryDao.markDeleted(category.id, timestamp)
            syncCategoryDeleteOrQueue(category = category)
            onComplete()
        }
    }

    fun getCategory(id: Int, onResult: (CategoryEntity?) -> Unit) {
        viewModelScope.launch {
            val category = categoryDao.getById(id)
            // Receives null when no row has that id.
            onResult(category)
        }
    }
    
    /**
     * List position becomes the new order: the item at index 0 gets getNormalizedOrder(0), and so
     * on; all rows are written in one updateAll, then each is upserted separately.
     */
    fun updateOrder(reorderedCategories: List<CategoryEntity>) {
        viewModelScope.launch {
            val updatedCategories = reorderedCategories.mapIndexed { index, cat ->
                cat.copy(sortOrder = getNormalizedOrder(index))
            }
            categoryDao.updateAll(updatedCategories)
            updatedCategories.forEach { category ->
                syncCategoryUpsertOrQueue(category)
            }
        }
    }

    /**
     * Both a failed Result and a thrown exception lead to the same enqueue, which records only the
     * category id.
     */
    private suspend fun syncCategoryUpsertOrQueue(category: CategoryEntity) {
        try {
            val result = syncService.upsertCategory(category)
            if (result.isFailure) outbox.enqueueCategoryUpsert(category.id)
        } catch (e: Exception) {
            outbox.enqueueCategoryUpsert(category.id)
        }
    }

    private suspend fun syncSetCategoryCreateOrQueue(setId: Int, categoryId: Int) {
        try {
            val result = syncService.pushSetCategoryCreate(setId, categoryId)
            if (result.isFailure) outbox.enqueueSetCategoryLink(setId, categoryId)
        } catch (e: Exception) {
            outbox.enqueueSetCategoryLink(setId, categoryId)
        }
    }

    /**
     * The local write comes first, so the change is stored even when the push fails and is queued.
     */
    private suspend fun persistCategoryUpdate(category: CategoryEntity) {
        categoryDao.update(category)
        syncCategoryUpsertOrQueue(category)
    }

    /**
     * Sends the entity as the caller passed it, which still has the deletedAt value from before
     * markDeleted.
     */
    private suspend fun syncCategoryDeleteOrQueue(category: CategoryEntity) {
        try {
            val result = syncService.deleteCategoryOnServer(category)
            if (result.isFailure) outbox.enqueueCategoryDelete(category.id)
        } catch (e: Exception) {
            outbox.enqueueCategoryDelete(category.id)
        }
    }
}
