package com.example.govori.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    /**
     * A null backendId never matches here, because "= NULL" is never true in SQL.
     */
    @Query("SELECT * FROM categories WHERE groupId = :groupId AND backendId = :backendId")
    suspend fun getByBackendId(groupId: Int, backendId: Int): CategoryEntity?

    @Query("UPDATE categories SET parentId = NULL WHERE parentId = :categoryId")
    suspend fun moveChildrenToRoot(categoryId: Int)

    @Query("SELECT * FROM categories WHERE id = :id")
    suspend fun getById(id: Int): CategoryEntity?

    @Query("SELECT * FROM categories WHERE groupId = :groupId ORDER BY sortOrder ASC, id ASC")
    fun getAll(groupId: Int): Flow<List<CategoryEntity>>

    /**
     * Same order as getAll, with id breaking ties between equal sortOrder values so the order is
     * stable.
     */
    @Query("SELECT * FROM categories WHERE groupId = :groupId ORDER BY sortOrder ASC, id ASC")
    suspend fun getAllList(groupId: Int): List<CategoryEntity>

    /**
     * Only soft-deleted rows are returned here, newest deletion first; getAll and getAllList still
     * include them.
     */
    @Query("SELECT * FROM categories WHERE groupId = :groupId AND deletedAt IS NOT NULL ORDER BY deletedAt DESC")
    fun getDeleted(groupId: Int): Flow<List<CategoryEntity>>

    /**
     * Soft delete - sets deletedAt timestamp instead of removing from DB.
     */
    @Query("UPDATE categories SET deletedAt = :deletedAt WHERE id = :categoryId")
    suspend fun markDeleted(categoryId: Int, deletedAt: String)

    /**
     * Restore a soft-deleted category.
     */
    @Query("UPDATE categories SET deletedAt = NULL WHERE id = :categoryId")
    suspend fun restore(categoryId: Int)

    @Update
    suspend fun update(category: CategoryEntity)

    @Update
    suspend fun updateAll(categories: List<CategoryEntity>)

    @Delete
    suspend fun delete(category: CategoryEntity)

    /** Permanently removes the row, first detaching any direct children to a root position (sets parentId = NULL)
     so a sub-category isn't left orphaned by the delete. */
    @Transaction
    suspend fun hardDelete(category: CategoryEntity) {
        // Children are detached before the delete so no row keeps a parentId that points at a
        // removed category.
        moveChildrenToRoot(category.id)
        delete(category)
    }

    /**
     * Moves every category of one group to another, deleted ones included; parentId values are
     * left unchanged.
     */
    @Query("UPDATE categories SET groupId = :toGroupId WHERE groupId = :fromGroupId")
    suspend fun reassignGroup(fromGroupId: Int, toGroupId: Int)

    @Query("DELETE FROM categories WHERE groupId = :groupId")
    suspend fun deleteAllCategories(groupId: Int)

    /**
     * REPLACE deletes a row that collides on id or on the unique (groupId, backendId) index and
     * inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(category: CategoryEntity)

    /**
     * Inserts the category and returns the new local row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReturningId(category: CategoryEntity): Long
}
