/*
 * Keeps categories in a local DAO, scoped to the active group, and mirrors each change to the
 * server through SyncService, with OutboxDispatcher as the fallback. Each write method changes the
 * local rows first and then calls the server. If the call returns a failed Result or throws an
 * exception, the same operation is queued in the outbox, so the local change stays in place either
 * way. Read methods pass the group id given by scopedToActiveGroup to the DAO and map the stored
 * entities to domain models.
 */
package com.example.govori.data.repository

import com.example.govori.data.CategoryDao
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Category
import com.example.govori.domain.repository.CategoriesRepository
import com.example.govori.network.SyncService
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.scopedToActiveGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class CategoriesRepositoryImpl(
    private val categoryDao: CategoryDao,
    private val prefsManager: PrefsManager,
    private val syncService: SyncService, // network sync implementation
    private val outbox: OutboxDispatcher,
) : CategoriesRepository {

    /**
     * This is read from prefsManager on every access and is not cached, so each write is tagged
     * with the group that is active at the moment of the call.
     */
    private val activeGroupId: Int
        get() = prefsManager.activeGroupId

    override fun getAllCategories(): Flow<List<Category>> =
        prefsManager.scopedToActiveGroup { gid ->
            categoryDao.getAll(gid)
        }
            .map { entities -> entities.map { it.toDomainModel() } }

    override fun getDeletedCategories(): Flow<List<Category>> =
        prefsManager.scopedToActiveGroup { gid ->
            categoryDao.getDeleted(gid)
        }
            .map { entities -> entities.map { it.toDomainModel() } }

    override suspend fun getCategoryById(categoryId: Int): Category? =
        categoryDao.getById(categoryId)?.toDomainModel()

    override suspend fun saveCategory(category: Category): Long {
        // The new row is read back by its returned id, so the server gets the stored row and not
        // the domain model. If the read finds nothing, the id is returned without a sync call or
        // an outbox entry.
        val id = categoryDao.insertReturningId(category.toEntity(activeGroupId))
        val entity = categoryDao.getById(id.toInt()) ?: return id
        // A failed Result and a thrown exception lead to the same outbox entry, so network trouble
        // never undoes the insert. Only the row id is queued.
        try {
            val res = syncService.upsertCategory(entity)
            if (res.isFailure) {
                outbox.enqueueCategoryUpsert(entity.id)
            }
        } catch (e: Exception) {
            outbox.enqueueCategoryUpsert(entity.id)
        }
        return id
    }

    override suspend fun updateCategory(category: Category) {
        // The merge has to happen before the update, or the stored group, timestamps and sync
        // version would be replaced by the domain model's values.
        val entity = category.mergeIntoStoredCategory()
        categoryDao.update(entity)
        try {
            val res = syncService.upsertCategory(entity)
            if (res.isFailure) {
                outbox.enqueueCategoryUpsert(entity.id)
            }
        } catch (e: Exception) {
            outbox.enqueueCategoryUpsert(entity.id)
        }
    }

    // Keeps the stored group, timestamps and sync version; the rest comes from the domain model.
    private suspend fun Category.mergeIntoStoredCategory(): CategoryEntity {
        // For an existing row, the stored groupId replaces the active group, so editing a category
        // while another group is active does not move it. If no row has this id, the unmerged
        // entity tagged with the active group is returned.
        val domainEntity = toEntity(activeGroupId)
        val current = categoryDao.getById(id) ?: return domainEntity
        return domainEntity.copy(
            groupId = current.groupId,
            createdAt = current.createdAt,
            updatedAt = current.updatedAt,
            deletedAt = current.deletedAt,
            syncVersion = current.syncVersion,
        )
    }

    override suspend fun deleteCategory(categoryId: Int) {
        // An unknown id returns quietly, with no server call and no outbox entry.
        val existing = categoryDao.getById(categoryId) ?: return
        // This is a soft delete: deletedAt is set to the current epoch milliseconds as a string,
        // such as "1700000000000".
        categoryDao.markDeleted(existing.id, System.currentTimeMillis().toString())
        try {
            val res = syncService.deleteCategoryOnServer(existing)
            if (res.isFailure) {
                outbox.enqueueCategoryDelete(existing.id)
            }
        } catch (e: Exception) {
            outbox.enqueueCategoryDelete(existing.id)
        }
    }

    override suspend fun deleteCategory(category: Category) {
        // Unlike the id overload, this skips the lookup. It marks the row by id and sends the
        // server an entity built from the domain model, not the stored row.
        val entity = category.toEntity(activeGroupId)
        categoryDao.markDeleted(entity.id, System.currentTimeMillis().toString())
        try {
            val res = syncService.deleteCategoryOnServer(entity)
            if (res.isFailure) {
                outbox.enqueueCategoryDelete(entity.id)
            }
        } catch (e: Exception) {
            outbox.enqueueCategoryDelete(entity.id)
        }
    }

    override suspend fun restoreCategory(categoryId: Int) {
        val existing = categoryDao.getById(categoryId) ?: return
        // This throws IllegalStateException before anything changes, unless the row is in the
        // trash.
        check(existing.deletedAt != null) { "Category $categoryId must be in trash before restore" }
        categoryDao.restore(categoryId)
        try {
            // The existing row was read before the restore, so this payload still carries its old
            // deletedAt.
            val res = syncService.restoreCategoryOnServer(existing)
            if (res.isFailure) {
                outbox.enqueueCategoryRestore(
                    categoryId = existing.id,
                    backendId = existing.backendId,
                    syncVersion = existing.syncVersion,
                )
            }
        } catch (e: Exception) {
            outbox.enqueueCategoryRestore(
                categoryId = existing.id,
                backendId = existing.backendId,
                syncVersion = existing.syncVersion,
            )
        }
    }

    override suspend fun hardDeleteCategory(categoryId: Int) {
        val existing = categoryDao.getById(categoryId) ?: return
        check(existing.deletedAt != null) { "Category $categoryId must be in trash before permanent deletion" }
        // The row is removed before the server call, so the outbox entry carries backendId and
        // syncVersion directly instead of relying on the row.
        categoryDao.hardDelete(existing)
        try {
            val res = syncService.hardDeleteCategoryOnServer(existing)
            if (res.isFailure) {
                outbox.enqueueCategoryHardDelete(
                    categoryId = existing.id,
                    backendId = existing.backendId,
                    syncVersion = existing.syncVersion,
                )
            }
        } catch (e: Exception) {
            outbox.enqueueCategoryHardDelete(
                categoryId = existing.id,
                backendId = existing.backendId,
                syncVersion = existing.syncVersion,
            )
        }
    }

    override suspend fun deleteAllCategories() {
        // Local only: no server push or outbox enqueue here.
        categoryDao.deleteAllCategories(activeGroupId)
    }

    /**
     * This returns false for every name.
     */
    override suspend fun categoryExistsByName(name: String): Boolean = false

    /**
     * This returns exactly the flow from getAllCategories, with no filtering by cards.
     */
    override fun getCategoriesWithCards(): Flow<List<Category>> = getAllCategories()

    override suspend fun updateCategories(categories: List<Category>) {
        // Each category is merged through its own lookup, and then all rows are written in a
        // single updateAll.
        val mergedEntities = categories.map { category ->
            category.mergeIntoStoredCategory()
        }
        categoryDao.updateAll(mergedEntities)
        // The sync calls run one by one, so a failure queues only that entity, and the remaining
        // entities are still sent.
        mergedEntities.forEach { entity ->
            try {
                val res = syncService.upsertCategory(entity)
                if (res.isFailure) {
                    outbox.enqueueCategoryUpsert(entity.id)
                }
            } catch (e: Exception) {
                outbox.enqueueCategoryUpsert(entity.id)
            }
        }
    }
}
