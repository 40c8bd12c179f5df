/*
 * Turns each admin screen event into a navigation callback, a Compose state write or a view-model
 * or helper call, presenting them together as one AdminScreenActions. Cards, categories, sets and
 * cross-ref lists are plain values fixed when the object is built, while State and MutableState
 * arguments are read or written at call time. The viewed set, managed set or active set decides
 * where many card and category changes apply. Deletion takes two steps: onDelete* stores a pending
 * target in a MutableState, then onConfirmDelete* deletes it and clears it, or onCancelDeletion
 * clears all three.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.govori.data.CategoryEntity
import com.example.govori.data.SetCardCrossRef
import com.example.govori.data.SetCategoryCrossRef
import com.example.govori.data.SetEntity
import com.example.govori.domain.model.Card
import com.example.govori.domain.model.Category
import com.example.govori.domain.model.Set
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.CategoriesViewModel
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SetsViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.screens.AdminTab
import com.example.govori.ui.screens.AdminTreeSortOrderUpdate
import com.example.govori.ui.theme.ThemeMode
import com.example.govori.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lookups by id search only the lists passed in, so an instance acts on the data it was built
 * with, while values held in State or MutableState stay live.
 */
internal class AdminScreenWrapperActions(
    private val onNavigateBack: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val onNavigateToAccount: () -> Unit,
    private val onNavigateToGroups: () -> Unit,
    private val onNavigateToTrash: () -> Unit,
    private val onNavigateToHistory: () -> Unit,
    private val onNavigateToTestDomain: () -> Unit,
    private val navigationViewModel: NavigationViewModel,
    private val searchText: MutableState<String>,
    private val onAddCardClick: () -> Unit,
    private val onTakePhotoClick: () -> Unit,
    private val onEditCard: (Int) -> Unit,
    private val onViewCard: (Int) -> Unit,
    private val cards: List<Card>,
    private val cardToDelete: MutableState<Card?>,
    private val viewedSetId: Int?,
    private val viewedSetCardRefs: List<SetCardCrossRef>,
    private val adminActionScope: CoroutineScope,
    private val cardsViewModel: CardsViewModel,
    private val mainViewModel: MainViewModel,
    private val setsViewModel: SetsViewModel,
    private val managedSetId: Int?,
    private val activeSet: State<Set?>,
    private val onAddCategoryClick: () -> Unit,
    private val onEditCategory: (Int) -> Unit,
    private val onViewCategory: (Int) -> Unit,
    private val categoryToDelete: MutableState<CategoryEntity?>,
    private val viewedSetCategoryRefs: List<SetCategoryCrossRef>,
    private val categoriesViewModel: CategoriesViewModel,
    private val domainCategories: State<List<Category>>,
    private val categories: List<CategoryEntity>,
    private val unavailableCardIdsValue: List<Int>,
    private val viewedSetCardIds: List<Int>,
    private val queueSetChangesWithoutRemote: Boolean,
    private val onAddSetClick: () -> Unit,
    private val onEditSet: (Int) -> Unit,
    private val onViewSet: (Int) -> Unit,
    private val onManageSet: (Int) -> Unit,
    private val sets: List<SetEntity>,
    private val setToDelete: MutableState<SetEntity?>,
    private val settingsViewModel: SettingsViewModel,
    private val onCheckForUpdates: () -> Unit,
    private val showMenu: MutableState<Boolean>,
    private val selectedSetId: MutableState<Int?>,
    private val showOnlyActiveSet: MutableState<Boolean>,
    private val showOnlyNotInActiveSet: MutableState<Boolean>
) : AdminScreenActions {
    // The explicit invoke calls the same-named lambda property; a bare onNavigateBack() call would
    // resolve to this member function and call itself forever.
    override fun onNavigateBack() = onNavigateBack.invoke()
    override fun onNavigateToSettings() = onNavigateToSettings.invoke()
    override fun onNavigateToAccount() = onNavigateToAccount.invoke()
    override fun onNavigateToGroups() = onNavigateToGroups.invoke()
    override fun onNavigateToTrash() = onNavigateToTrash.invoke()
    override fun onNavigateToHistory() = onNavigateToHistory.invoke()
    override fun onNavigateToTestDomain() = onNavigateToTestDomain.invoke()
    // The selected tab is stored in NavigationViewModel, not in local state.
    override fun onTabSelected(tab: AdminTab) {
        navigationViewModel.setAdminSelectedTab(tab)
    }

    override fun onSearchQueryChanged(query: String) {
        // Writing the shared MutableState is what updates the search field's observers.
        searchText.value = query
    }

    override fun onViewModeToggle() {}
    override fun onAddCardClick() = onAddCardClick.invoke()
    override fun onTakePhotoClick() = onTakePhotoClick.invoke()
    override fun onEditCard(cardId: Int) = onEditCard.invoke(cardId)
    override fun onViewCard(cardId: Int) = onViewCard.invoke(cardId)
    override fun onDeleteCard(cardId: Int) {
        // If the id is not in cards, find returns null, so no card is pending and any earlier
        // pending card is cleared.
        cardToDelete.value = cards.find { it.id == cardId }
    }
    // The move and reset methods differ only in delta: 1 here, -1 for down and 0 for reset, with
    // the viewed set context passed along.
    override fun onMoveCardUp(cardId: Int) {
        updateCardBoostForCurrentContext(
            cards = cards,
            viewedSetId = viewedSetId,
            viewedSetCardRefs = viewedSetCardRefs,
            adminActionScope = adminActionScope,
            cardsViewModel = cardsViewModel,
            mainViewModel = mainViewModel,
            cardId = cardId,
            delta = 1
        )
    }
    override fun onMoveCardDown(cardId: Int) {
        updateCardBoostForCurrentContext(
            cards = cards,
            viewedSetId = viewedSetId,
            viewedSetCardRefs = viewedSetCardRefs,
            adminActionScope = adminActionScope,
            cardsViewModel = cardsViewModel,
            mainViewModel = mainViewModel,
            cardId = cardId,
            delta = -1
        )
    }
    override fun onResetCardBoost(cardId: Int) {
        updateCardBoostForCurrentContext(
            cards = cards,
            viewedSetId = viewedSetId,
            viewedSetCardRefs = viewedSetCardRefs,
            adminActionScope = adminActionScope,
            cardsViewModel = cardsViewModel,
            mainViewModel = mainViewModel,
            cardId = cardId,
            delta = 0
        )
    }
    override fun onToggleCardAvailability(cardId: Int) {
        // Inside a viewed set the toggle is per-set; otherwise the card's global flag is flipped,
        // e.g. unavailableNow true sends false.
        if (viewedSetId != null) {
            setsViewModel.toggleCardAvailabilityInSet(viewedSetId, cardId)
        } else {
            // An id missing from cards returns without any call.
            val card = cards.find { it.id == cardId } ?: return
            cardsViewModel.setCardGlobalAvailability(cardId, !card.unavailableNow)
        }
    }
    override fun onToggleCardGlobalAvailability(cardId: Int) {
        // Always flips the global flag, even while a set is being viewed.
        val card = cards.find { it.id == cardId } ?: return
        cardsViewModel.setCardGlobalAvailability(cardId, !card.unavailableNow)
    }
    override fun onToggleCardInSet(cardId: Int) {}
    override fun onAddCardToActiveSet(cardId: Int) {
        // The managed set wins over the active set; with neither, nothing is added.
        if (managedSetId != null) {
            setsViewModel.addCardToSet(managedSetId, cardId)
        } else {
            activeSet.value?.let { setsViewModel.addCardToSet(it.id, cardId) }
        }
    }
    override fun onAddCardToSetAsUnavailable(cardId: Int) {
        // Without a managed set, the one-argument overload is called and activeSet is not read
        // here.
        if (managedSetId != null) {
            setsViewModel.addCardToSetAsUnavailable(managedSetId, cardId)
        } else {
            setsViewModel.addCardToSetAsUnavailable(cardId)
        }
    }
    override fun onRemoveCardFromActiveSet(cardId: Int) {
        // The set is chosen as in onAddCardToActiveSet: managed set first, then active set, else
        // no call.
        if (managedSetId != null) {
            setsViewModel.removeCardFromSet(managedSetId, cardId)
        } else {
            activeSet.value?.let { set ->
                setsViewModel.removeCardFromSet(set.id, cardId)
            }
        }
    }
    override fun onAddCategoryClick() = onAddCategoryClick.invoke()
    // Only the category id reaches the callback.
    override fun onEditCategory(category: CategoryEntity) = onEditCategory.invoke(category.id)
    override fun onViewCategory(category: CategoryEntity) = onViewCategory.invoke(category.id)
    override fun onDeleteCategory(category: CategoryEntity) {
        // Stores the given entity directly, with no lookup in categories.
        categoryToDelete.value = category
    }
    // Same delta pattern as the card methods, passing domainCategories as State so the helper
    // reads its current value.
    override fun onMoveCategoryUp(categoryId: Int) {
        updateCategoryBoostForCurrentContext(
            viewedSetId = viewedSetId,
            viewedSetCategoryRefs = viewedSetCategoryRefs,
            adminActionScope = adminActionScope,
            categoriesViewModel = categoriesViewModel,
            domainCategories = domainCategories,
            mainViewModel = mainViewModel,
            categoryId = categoryId,
            delta = 1
        )
    }
    override fun onMoveCategoryDown(categoryId: Int) {
        updateCategoryBoostForCurrentContext(
            viewedSetId = viewedSetId,
            viewedSetCategoryRefs = viewedSetCategoryRefs,
            adminActionScope = adminActionScope,
            categoriesViewModel = categoriesViewModel,
            domainCategories = domainCategories,
            mainViewModel = mainViewModel,
            categoryId = categoryId,
            delta = -1
        )
    }
    override fun onResetCategoryBoost(categoryId: Int) {
        updateCategoryBoostForCurrentContext(
            viewedSetId = viewedSetId,
            viewedSetCategoryRefs = viewedSetCategoryRefs,
            adminActionScope = adminActionScope,
            categoriesViewModel = categoriesViewModel,
            domainCategories = domainCategories,
            mainViewModel = mainViewModel,
            categoryId = categoryId,
            delta = 0
        )
    }
    override fun onToggleCategoryAvailability(categoryId: Int) {
        // Does nothing unless a set is being viewed.
        if (viewedSetId != null) {
            // Ids come from collectCategoryTreeIds for this category, built from the captured
            // categories list.
            val targetIds = collectCategoryTreeIds(categories, categoryId)
            // Only cards in those categories that are also in the viewed set take part.
            val cardsInTree = cards.filter { it.categoryId in targetIds && it.id in viewedSetCardIds }
            if (cardsInTree.isNotEmpty()) {
                // Turned into a set for quick membership checks in the loop.
                val unavailableNow = unavailableCardIdsValue.toSet()
                // If any card in the tree is still available, make all unavailable; otherwise make all available.
                val hasAvailable = cardsInTree.any { it.id !in unavailableNow }
                // Because the call toggles, only cards not yet in the target state are sent.
                // Example: A, B, C with B unavailable gives hasAvailable true, so A and C are
                // toggled and all end unavailable. On the next tap hasAvailable is false and all
                // three are toggled back.
                cardsInTree.forEach { card ->
                    val isUnavailableNow = card.id in unavailableNow
                    if (hasAvailable && !isUnavailableNow) {
                        setsViewModel.toggleCardAvailabilityInSet(viewedSetId, card.id)
                    } else if (!hasAvailable && isUnavailableNow) {
                        setsViewModel.toggleCardAvailabilityInSet(viewedSetId, card.id)
                    }
                }
            }
        }
    }
    override fun onAddCategoryToActiveSet(categoryId: Int) {
        // Does nothing unless a set is being viewed; the id set and lookup map are built before
        // launching so the coroutine works on fixed values.
        if (viewedSetId != null) {
            val targetIds = collectCategoryTreeIds(categories, categoryId)
            val categoryById = categories.associateBy { it.id }
            adminActionScope.launch {
                // The named arguments match a separate helper, not this override, which takes only
                // categoryId.
                onAddCategoryToActiveSet(
                    categoryIds = targetIds,
                    cards = cards,
                    categoryById = categoryById,
                    viewedSetCategoryRefs = viewedSetCategoryRefs,
                    mainViewModel = mainViewModel,
                    setId = viewedSetId,
                    queueSetChangesWithoutRemote = queueSetChangesWithoutRemote,
                    viewedSetCardRefs = viewedSetCardRefs
                )
            }
        }
    }
    override fun onRemoveCategoryFromActiveSet(categoryId: Int) {
        if (viewedSetId != null) {
            val targetIds = collectCategoryTreeIds(categories, categoryId)
            // All cards in those categories are gathered, without the viewedSetCardIds filter that
            // onToggleCategoryAvailability applies.
            val cardIdsToRemove = cards
                .filter { it.categoryId in targetIds }
                .map { it.id }
                .toSet()
            // The removal helper runs in a coroutine on adminActionScope, so this method returns
            // before it finishes.
            adminActionScope.launch {
                removeCategoryFromActiveSet(
                    categoryIds = targetIds,
                    cardIdsInTree = cardIdsToRemove,
                    mainViewModel = mainViewModel,
                    setId = viewedSetId,
                    queueSetChangesWithoutRemote = queueSetChangesWithoutRemote
                )
            }
        }
    }
    override fun onMoveCardInTree(cardId: Int, targetCategoryId: Int?, targetSortOrder: Int) {
        // Card and set context are passed together so the helper can apply the move to a viewed
        // set or to the card itself.
        moveCardInCurrentContext(
            cards = cards,
            cardsViewModel = cardsViewModel,
            viewedSetId = viewedSetId,
            viewedSetCardRefs = viewedSetCardRefs,
            adminActionScope = adminActionScope,
            mainViewModel = mainViewModel,
            cardId = cardId,
            targetCategoryId = targetCategoryId,
            targetSortOrder = targetSortOrder
        )
    }
    override fun onMoveCategoryInTree(categoryId: Int, targetParentId: Int?, targetSortOrder: Int) {
        moveCategoryInCurrentContext(
            categoriesViewModel = categoriesViewModel,
            viewedSetId = viewedSetId,
            viewedSetCategoryRefs = viewedSetCategoryRefs,
            adminActionScope = adminActionScope,
            domainCategories = domainCategories,
            mainViewModel = mainViewModel,
            categoryId = categoryId,
            targetParentId = targetParentId,
            targetSortOrder = targetSortOrder
        )
    }
    override fun onReorderItemsInTree(orderUpdates: List<AdminTreeSortOrderUpdate>) {
        // Both card and category context are passed because the update list goes through one
        // helper for the whole tree.
        reorderItemsInCurrentContext(
            viewedSetId = viewedSetId,
            adminActionScope = adminActionScope,
            cards = cards,
            viewedSetCardRefs = viewedSetCardRefs,
            mainViewModel = mainViewModel,
            viewedSetCategoryRefs = viewedSetCategoryRefs,
            domainCategories = domainCategories,
            cardsViewModel = cardsViewModel,
            categoriesViewModel = categoriesViewModel,
            orderUpdates = orderUpdates
        )
    }
    override fun onAddSetClick() = onAddSetClick.invoke()
    override fun onEditSet(setId: Int) = onEditSet.invoke(setId)
    override fun onViewSet(setId: Int) = onViewSet.invoke(setId)
    override fun onManageSet(setId: Int) = onManageSet.invoke(setId)
    override fun onDeleteSet(setId: Int) {
        // As with cards, an unknown id leaves no set pending.
        setToDelete.value = sets.find { it.id == setId }
    }
    override fun onActivateSet(setId: Int) {
        // Acts as a toggle: with set 5 active, tapping 5 sends null and tapping 7 sends 7.
        if (activeSet.value?.id == setId) {
            setsViewModel.setActiveSet(null)
        } else {
            setsViewModel.setActiveSet(setId)
        }
    }
    override fun onReorderSets(reorderedIds: List<Int>) {
        // The new order is passed as a list of ids.
        setsViewModel.reorderSets(reorderedIds)
    }

    override fun onConfirmDeleteCard() {
        // The id is read inside let before the state is cleared, and with nothing pending nothing
        // is deleted.
        cardToDelete.value?.let {
            cardsViewModel.deleteCard(it.id)
            cardToDelete.value = null
        }
    }

    override fun onConfirmDeleteCategory() {
        categoryToDelete.value?.let {
            categoriesViewModel.deleteCategory(it.id)
            categoryToDelete.value = null
        }
    }

    override fun onConfirmDeleteSet() {
        setToDelete.value?.let {
            setsViewModel.deleteSet(it.id)
            setToDelete.value = null
        }
    }

    override fun onCancelDeletion() {
        // Clears all three pending targets, whichever one was set.
        cardToDelete.value = null
        categoryToDelete.value = null
        setToDelete.value = null
    }

    override fun onThemeModeChange(themeMode: ThemeMode) {
        // The chosen mode is stored by SettingsViewModel.
        settingsViewModel.updateThemeMode(themeMode)
    }

    override fun onCheckForUpdates() = onCheckForUpdates.invoke()
    override fun onShowMenuChange(show: Boolean) {
        // Menu visibility lives in the shared MutableState.
        showMenu.value = show
    }

    override fun onCategoryFilterSelected(categoryId: Int?) {
        // The category filter is stored in NavigationViewModel, unlike the set filters held in
        // local state.
        navigationViewModel.setSelectedCategory(categoryId)
    }

    override fun onSetFilterSelected(setId: Int?) {
        // Picking a set turns both active-set filters off, so only one kind of set filter is on.
        selectedSetId.value = setId
        showOnlyActiveSet.value = false
        showOnlyNotInActiveSet.value = false
    }

    override fun onFilterActiveSet() {
        // Ignored when there is neither a managed nor an active set; the two flags are kept
        // mutually exclusive.
        if (managedSetId != null || activeSet.value != null) {
            showOnlyActiveSet.value = true
            showOnlyNotInActiveSet.value = false
        }
    }

    override fun onFilterNotInActiveSet() {
        // Same guard as onFilterActiveSet, with the flags swapped.
        if (managedSetId != null || activeSet.value != null) {
            showOnlyActiveSet.value = false
            showOnlyNotInActiveSet.value = true
        }
    }

    override fun onClearSetFilters() {
        // Resets the selected set and both active-set flags together.
        selectedSetId.value = null
        showOnlyActiveSet.value = false
        showOnlyNotInActiveSet.value = false
    }
}
