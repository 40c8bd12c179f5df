/*
 * Declares the callbacks the admin screen hands to whoever implements them. They cover tabs,
 * search and filters, menu navigation, per-item card, category and set commands, active-set
 * membership, deletion confirmation, theme, and tree reordering. The interface holds no state or
 * behavior; ids are plain Ints, and categories are passed as whole CategoryEntity objects in some
 * calls and as ids in others.
 */
package com.example.govori.presentation.screens.admin

import com.example.govori.data.CategoryEntity
import com.example.govori.ui.screens.AdminTab
import com.example.govori.ui.screens.AdminTreeSortOrderUpdate
import com.example.govori.ui.theme.ThemeMode

// =====================================================
// Actions Interface
// =====================================================

interface AdminScreenActions {
    
    // === ACTIONS ===
    fun onTabSelected(tab: AdminTab)
    fun onSearchQueryChanged(query: String)
    /**
     * The id is nullable, so a caller can pass no category; what null means is left to the
     * implementation.
     */
    fun onCategoryFilterSelected(categoryId: Int?)
    fun onSetFilterSelected(setId: Int?)
    fun onClearSetFilters()
    fun onFilterNotInActiveSet()
    fun onFilterActiveSet()
    fun onViewModeToggle()
    fun onNavigateToTrash()
    fun onNavigateToGroups()
    fun onTakePhotoClick()
    fun onAddCardClick()
    fun onAddCategoryClick()
    fun onAddSetClick()

    
    // Menu actions
    fun onNavigateToSettings()
    fun onNavigateToAccount()
    fun onNavigateToHistory()
    fun onNavigateToTestDomain()
    fun onCheckForUpdates()
    
    // Card actions
    fun onEditCard(cardId: Int)
    fun onToggleCardAvailability(cardId: Int)
    fun onToggleCardGlobalAvailability(cardId: Int)
    fun onToggleCardInSet(cardId: Int)
    fun onAddCardToSetAsUnavailable(cardId: Int)
    fun onDeleteCard(cardId: Int)
    fun onMoveCardUp(cardId: Int)
    fun onMoveCardDown(cardId: Int)
    fun onViewCard(cardId: Int)
    fun onResetCardBoost(cardId: Int)
    
    // Category actions
    fun onEditCategory(category: CategoryEntity)
    fun onToggleCategoryAvailability(categoryId: Int)
    fun onDeleteCategory(category: CategoryEntity)
    fun onViewCategory(category: CategoryEntity)
    fun onResetCategoryBoost(categoryId: Int)
    fun onMoveCategoryUp(categoryId: Int)
    fun onMoveCategoryDown(categoryId: Int)
    
    // Set actions
    fun onEditSet(setId: Int)
    fun onActivateSet(setId: Int)
    fun onDeleteSet(setId: Int)
    fun onManageSet(setId: Int)
    fun onViewSet(setId: Int)
    
    // Set selection actions
    fun onAddCategoryToActiveSet(categoryId: Int)
    fun onRemoveCategoryFromActiveSet(categoryId: Int)
    fun onAddCardToActiveSet(cardId: Int)
    fun onRemoveCardFromActiveSet(cardId: Int)
    
    // Sets management
    fun onReorderSets(reorderedIds: List<Int>)

    /**
     * These take no id, so the item chosen through onDeleteCard, onDeleteCategory or onDeleteSet
     * has to be held by the implementation until a confirm or onCancelDeletion call.
     */
    fun onConfirmDeleteCard()
    fun onConfirmDeleteCategory()
    fun onConfirmDeleteSet()
    fun onCancelDeletion()
    
    // Theme actions
    fun onThemeModeChange(themeMode: ThemeMode)

    // UI actions
    fun onShowMenuChange(show: Boolean)
    fun onNavigateBack()
    
    // Unified tree actions
    fun onMoveCategoryInTree(categoryId: Int, targetParentId: Int?, targetSortOrder: Int)
    /**
     * A null target category is allowed, and targetSortOrder gives the position within the target.
     */
    fun onMoveCardInTree(cardId: Int, targetCategoryId: Int?, targetSortOrder: Int)
    
    /**
     * Takes a whole batch of order updates in one call instead of one move at a time.
     */
    fun onReorderItemsInTree(orderUpdates: List<AdminTreeSortOrderUpdate>)
}
