/*
 * Shows the admin card tab in one of two ways, chosen by whether `searchQuery` is empty. With no
 * query it works out, from the set and category filter inputs, which cards the grid shows and
 * which go into a separate "not in set" section, and reports scroll direction through
 * `onScrollStateChanged`. It then hands everything to `CategoryGridScreen`, with edit, move,
 * availability and set-membership callbacks wired straight to `AdminScreenActions`. With a query
 * it delegates to `CardsTabContent` in grid mode with the same filter inputs. Both the system back
 * gesture and the grid's own back action move from `selectedCategoryId` to that category's parent.
 */
package com.example.govori.presentation.screens.admin

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.govori.data.CategoryEntity
import com.example.govori.data.SetEntity
import com.example.govori.domain.model.Card
import com.example.govori.domain.model.Set
import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.ui.screens.CardSortMethod
import com.example.govori.ui.screens.CategoryGridScreen
import com.example.govori.ui.screens.SelectedCardsDisplayPosition
import com.example.govori.ui.screens.SelectedCardsDisplayVisibility
import com.example.govori.utils.CommunicatorGeometry
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.SortOverride
import com.example.govori.utils.buildSetCategoryScope

/**
 * Вкладка «Карточки» админ-меню, отображающая карточки через [CategoryGridScreen],
 * как на главном поле. При активном поиске используется [CardsTabContent].
 */
@Composable
fun AdminCardsTabLikeMain(
    cards: List<Card>,
    actions: AdminScreenActions,
    cardSortMethod: CardSortMethod,
    searchQuery: String,
    selectedCardIds: List<Int> = emptyList(),
    showAllCards: Boolean = false,
    showAllCategories: Boolean = false,
    categories: List<CategoryEntity> = emptyList(),
    sets: List<SetEntity> = emptyList(),
    activeSet: Set? = null,
    selectedCategoryId: Int? = null,
    selectedSetId: Int? = null,
    isSetFilterActive: Boolean = false,
    isNotInSetFilter: Boolean = false,
    setCardIds: List<Int> = emptyList(),
    categoryCardIds: List<Int> = emptyList(),
    categoryIds: List<Int> = emptyList(),
    unavailableCardIds: List<Int> = emptyList(),
    expandedCategoryIds: kotlin.collections.Set<Int>? = null,
    sortOverrides: Map<Int, SortOverride> = emptyMap(),
    categorySortOverrides: Map<Int, SortOverride> = emptyMap(),
    prefsManager: PrefsManager,
    onScrollStateChanged: (Boolean) -> Unit = {},
) {
    // «Назад» внутри категории возвращает к родительской категории.
    BackHandler(enabled = selectedCategoryId != null) {
        // Looks up the selected category in `categories` and passes its `parentId`. This yields
        // null when the category is not in the list or has no parent, so a missing entry behaves
        // like a root category.
        actions.onCategoryFilterSelected(categories.firstOrNull { it.id == selectedCategoryId }?.parentId)
    }

    // An empty query shows the hierarchical grid below. Any other query switches to the flat
    // `CardsTabContent` view in the else branch.
    if (searchQuery.isEmpty()) {
        // ── Отслеживание скролла ──
        val listState = rememberLazyGridState()
        // Keyed on `listState`, so the collector is restarted only if the state object changes. It
        // reports only when the first visible index or its offset moves, `true` while scrolling down.
        LaunchedEffect(listState) {
            // Both baselines start at zero, so a first emission of (0, 0) counts as neither
            // direction and triggers no callback. A grid that first reports a nonzero position
            // counts as a downward scroll.
            var prevFirstVisibleIndex = 0
            var prevFirstVisibleItemScrollOffset = 0
            // Each emission is the pair (first visible index, its pixel offset). Both values are
            // read inside the snapshot block so that a change to either one produces a new pair.
            snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
                .collect { (firstVisibleIndex, firstVisibleItemScrollOffset) ->
                    val isScrollDown = firstVisibleIndex > prevFirstVisibleIndex ||
                        (firstVisibleIndex == prevFirstVisibleIndex &&
                         firstVisibleItemScrollOffset > prevFirstVisibleItemScrollOffset)
                    // The index is compared before the offset. Moving from (2, 500) to (3, 0) is a
                    // downward scroll even though the offset shrank, and the offset only breaks
                    // the tie when the index is the same.
                    val isScrollUp = firstVisibleIndex < prevFirstVisibleIndex ||
                        (firstVisibleIndex == prevFirstVisibleIndex &&
                         firstVisibleItemScrollOffset < prevFirstVisibleItemScrollOffset)
                    // The baselines are updated on every emission, so each comparison is against
                    // the previous pair and not the starting one. For example, (3, 10) then (3,
                    // 40) reports down, and a later (3, 20) reports up.
                    prevFirstVisibleIndex = firstVisibleIndex
                    prevFirstVisibleItemScrollOffset = firstVisibleItemScrollOffset
                    // When the pair is unchanged in both parts, neither flag is set and the
                    // callback is skipped. Otherwise it receives `true` for down and `false` for
                    // up.
                    if (isScrollDown || isScrollUp) onScrollStateChanged(isScrollDown)
                }
        }

        // The width is a plain number here and is turned into dp only where it is passed to the
        // grid as `tileWidth`.
        val tileWidthDp = CommunicatorGeometry.adminTileWidthDp()

        // ── Локальная фильтрация по поиску ──
        val filteredCards = cards.filter { it.name.contains(searchQuery, ignoreCase = true) }

        // Tells the grid it is working inside a set, either when a set id is selected or when an
        // active set has either filter on. Example: `activeSet` non-null with only
        // `isNotInSetFilter` gives true, although the not-in-set section below stays hidden.
        val isSetContextActive = selectedSetId != null ||
            (activeSet != null && (isSetFilterActive || isNotInSetFilter))
        // The separate "not in set" section appears only when a set id is selected or the active
        // set's inclusion filter is on. It does not appear for the not-in-set filter alone.
        val showNotInSetSection = selectedSetId != null || (activeSet != null && isSetFilterActive)
        // Membership editing in the grid is allowed under the same condition as the section above.
        val canEditSetMembership = selectedSetId != null || (activeSet != null && isSetFilterActive)

        // Id карточек, входящих в текущий набор.
        val inSetCardIds = when {
            // `selectedSetId` is checked first, so it wins over the active-set flags, and
            // membership then comes from `categoryCardIds` rather than `setCardIds`.
            selectedSetId != null -> categoryCardIds
            activeSet != null && (isSetFilterActive || isNotInSetFilter) -> setCardIds
            else -> emptyList()
        }

        // Branch order decides which filter applies. For example, with `setCardIds` [1, 2] and
        // cards 1, 2 and 3, `isSetFilterActive` shows 1 and 2, while `isNotInSetFilter` alone
        // shows only 3.
        val visibleCards = when {
            selectedSetId != null -> filteredCards.filter { it.id in categoryCardIds }
            activeSet != null && isSetFilterActive -> filteredCards.filter { it.id in setCardIds }
            activeSet != null && isNotInSetFilter -> filteredCards.filter { it.id !in setCardIds }
            else -> filteredCards
        }

        // The section lists the cards that are not in `inSetCardIds`. With `setCardIds` [1, 2] and
        // cards 1, 2 and 3 under the inclusion filter, the grid shows 1 and 2 and this list holds
        // card 3.
        val notInSetCards = if (showNotInSetSection) {
            filteredCards.filter { it.id !in inSetCardIds }
        } else {
            emptyList()
        }

        // The scope is rebuilt only when one of the four keys changes. The list keys are compared
        // by equality, so a new list with the same contents does not trigger a rebuild.
        val setCategoryScope = remember(categories, notInSetCards, categoryIds, showNotInSetSection) {
            if (!showNotInSetSection) {
                null
            } else {
                // The third argument is the set of ids of those `categories` that are absent from
                // `categoryIds`. For example, categories 1, 2 and 3 with `categoryIds` [2] give
                // {1, 3}.
                buildSetCategoryScope(
                    categories,
                    notInSetCards,
                    categories.filter { it.id !in categoryIds }.map { it.id }.toSet(),
                )
            }
        }

        // The optional set chip row sits above the grid, and `weight(1f)` on the grid makes it
        // take all remaining height.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Чип фильтра набора (только при наличии наборов) ──
            if (sets.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The open state is remembered inside the row, so it is lost whenever `sets`
                    // becomes empty and the row leaves composition.
                    var setMenu by remember { mutableStateOf(false) }
                    // The first matching case decides the label. An id in `selectedSetId` that is
                    // missing from `sets` falls back to "Все карточки". With both flags off, the
                    // label is "Все карточки" even if `activeSet` is set.
                    val setFilterLabel = when {
                        selectedSetId != null ->
                            sets.firstOrNull { it.id == selectedSetId }?.name ?: "Все карточки"
                        !isSetFilterActive && !isNotInSetFilter -> "Все карточки"
                        activeSet != null && isSetFilterActive -> activeSet.name
                        activeSet != null && isNotInSetFilter -> "Не в наборе"
                        else -> "Все карточки"
                    }
                    // Tapping the chip only opens the menu. Each menu item closes it again before
                    // calling its action.
                    AssistChip(
                        onClick = { setMenu = true },
                        label = { Text(setFilterLabel) },
                        modifier = Modifier.testTag("adminSetFilter"),
                    )
                    // Tapping outside the menu closes it without changing any filter.
                    DropdownMenu(
                        expanded = setMenu,
                        onDismissRequest = { setMenu = false },
                    ) {
                        // This item resets the set filtering through `onClearSetFilters` and is
                        // always listed above the individual sets.
                        DropdownMenuItem(
                            text = { Text("Все карточки") },
                            onClick = {
                                setMenu = false
                                actions.onClearSetFilters()
                            },
                            modifier = Modifier.testTag("adminAllCardsFilter"),
                        )
                        // There is one item per set. Bold text marks the set matching `activeSet`,
                        // not `selectedSetId`, so the selected-set case is not highlighted here.
                        sets.forEach { set ->
                            val isActive = activeSet != null && activeSet.id == set.id
                            // Picking a set passes only its id, and `actions` decides how the
                            // filter inputs change.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        set.name,
                                        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                                    )
                                },
                                onClick = {
                                    setMenu = false
                                    actions.onSetFilterSelected(set.id)
                                },
                            )
                        }
                    }
                }
            }

            // Mirrors the `BackHandler` above, so the grid's back action and the system back both
            // lead to the same parent category.
            val onBack: (() -> Unit)? = if (selectedCategoryId != null) {
                {
                    actions.onCategoryFilterSelected(
                        categories.firstOrNull { it.id == selectedCategoryId }?.parentId
                    )
                }
            } else {
                // At the top level no back action is passed, since there is no parent to return
                // to.
                null
            }

            // ── Сетка категорий и карточек, как на главном поле ──
            CategoryGridScreen(
                categories = categories,
                cards = visibleCards,
                selectedCategoryId = selectedCategoryId,
                tileWidth = tileWidthDp.dp,
                onCategorySelected = { actions.onCategoryFilterSelected(it) },
                onCardClick = { actions.onViewCard(it.id) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(
                        horizontal = prefsManager.categorySpacingH.coerceAtMost(4f).dp,
                        vertical = prefsManager.categorySpacingV.coerceAtMost(4f).dp,
                    ),
                selectedCards = emptyList(),
                onClearSelected = {},
                onSpeakSelected = {},
                onSelectedCardClick = {},
                onSelectedCardLongClick = {},
                showSpeakButton = false,
                selectedCardsPosition = SelectedCardsDisplayPosition.ABOVE_GRID,
                selectedCardsVisibility = SelectedCardsDisplayVisibility.WHEN_NOT_EMPTY,
                clickBehavior = CardClickBehavior.ADD_TO_SELECTED,
                selectedCardIds = selectedCardIds,
                onSelectedCardsSizeChange = {},
                selectedCardsSizeDp = prefsManager.selectedCardsSizeDp,
                autoSpeak = false,
                onBack = onBack,
                showAllCards = showAllCards,
                isAdminMode = true,
                expandedCategoryIds = expandedCategoryIds,
                notInSetCards = notInSetCards,
                notInSetTitle = if (showNotInSetSection) "Не в наборе" else null,
                setCategoryScope = setCategoryScope,
                isSetContextActive = isSetContextActive,
                canEditSetMembership = canEditSetMembership,
                hideEmptyCategories = false,
                unavailableCardIds = unavailableCardIds,
                sortOverrides = sortOverrides,
                categorySortOverrides = categorySortOverrides,
                showSortOverridesInMainMode = true,
                onMoveCardUp = actions::onMoveCardUp,
                onMoveCardDown = actions::onMoveCardDown,
                onResetCardBoost = actions::onResetCardBoost,
                onMoveCategoryUp = actions::onMoveCategoryUp,
                onMoveCategoryDown = actions::onMoveCategoryDown,
                onResetCategoryBoost = actions::onResetCategoryBoost,
                onMoveCardInTree = actions::onMoveCardInTree,
                onMoveCategoryInTree = actions::onMoveCategoryInTree,
                onReorderItemsInTree = actions::onReorderItemsInTree,
                onAddCardToActiveSet = actions::onAddCardToActiveSet,
                onRemoveCardFromActiveSet = actions::onRemoveCardFromActiveSet,
                onToggleCardAvailability = actions::onToggleCardAvailability,
                onToggleCardGlobalAvailability = actions::onToggleCardGlobalAvailability,
                onAddCategoryToActiveSet = actions::onAddCategoryToActiveSet,
                onRemoveCategoryFromActiveSet = actions::onRemoveCategoryFromActiveSet,
                onToggleCategoryAvailability = actions::onToggleCategoryAvailability,
                showAvailabilityToggles = true,
                onDeleteCard = actions::onDeleteCard,
                onDeleteCategory = { id ->
                    categories.firstOrNull { it.id == id }?.let { actions.onDeleteCategory(it) }
                },
                onEditCard = actions::onEditCard,
                onEditCategory = { id ->
                    categories.firstOrNull { it.id == id }?.let { actions.onEditCategory(it) }
                },
                showEditActions = true,
                gridState = listState,
            )
        }
    } else {
        // При активном поиске — обычный список карточек в режиме сетки.
        CardsTabContent(
            cards = cards,
            actions = actions,
            cardSortMethod = cardSortMethod,
            viewMode = AdminViewMode.GRID,
            searchQuery = searchQuery,
            selectedCardIds = selectedCardIds,
            showAllCards = showAllCards,
            showAllCategories = showAllCategories,
            categories = categories,
            sets = sets,
            activeSet = activeSet,
            selectedCategoryId = selectedCategoryId,
            selectedSetId = selectedSetId,
            isSetFilterActive = isSetFilterActive,
            isNotInSetFilter = isNotInSetFilter,
            setCardIds = setCardIds,
            categoryCardIds = categoryCardIds,
            onScrollStateChanged = onScrollStateChanged,
        )
    }
}
