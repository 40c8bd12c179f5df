/*
 * Renders the admin cards tab as either a card grid or a list of category groups, after shared
 * name and category filtering. Both modes report scroll direction through a snapshotFlow of the
 * first visible index and offset. The grid applies the set filters itself. The list hands the
 * filtered cards, the set id lists and the remembered expansion maps to CardsTabContentItem for
 * each group. AdminCardChipContent reuses the flow-row content for one card, turning its flags
 * into one-element id sets.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.govori.data.CategoryEntity
import com.example.govori.data.SetEntity
import com.example.govori.domain.model.Card
import com.example.govori.domain.model.Set
import com.example.govori.ui.screens.CardSortMethod
import com.example.govori.utils.CommunicatorGeometry
import com.example.govori.utils.Strings
import kotlin.jvm.internal.Ref

/**
 * The admin cards as a plain list while searching: the cards whose name contains [searchQuery],
 * narrowed by the set filter (as on the grid) and the selected category, sorted by
 * [cardSortMethod]. GRID shows them as one grid of cards; LIST groups them by category.
 * [onScrollStateChanged] reports true while scrolling down.
 */
@Composable
fun CardsTabContent(
    cards: List<Card>,
    actions: AdminScreenActions,
    cardSortMethod: CardSortMethod,
    viewMode: AdminViewMode,
    searchQuery: String,
    selectedCardIds: List<Int>,
    showAllCards: Boolean,
    showAllCategories: Boolean,
    categories: List<CategoryEntity>,
    sets: List<SetEntity>,
    activeSet: Set?,
    selectedCategoryId: Int?,
    selectedSetId: Int?,
    isSetFilterActive: Boolean,
    isNotInSetFilter: Boolean,
    setCardIds: List<Int>,
    categoryCardIds: List<Int>,
    onScrollStateChanged: (Boolean) -> Unit,
) {
    // Trimming first means a query of only spaces matches every card.
    val query = searchQuery.trim()
    val searchFilteredCards = cards
        .filter { query.isEmpty() || it.name.contains(query, ignoreCase = true) }
        .filter { selectedCategoryId == null || showAllCards || it.categoryId == selectedCategoryId }
    // Both values are read once here and passed down unchanged to every grid item and list group.
    val hasActiveSet = activeSet != null
    val showUnavailableCardsInActiveSet = activeSet?.showDisabledCards ?: false

    // The set filters below apply only to the grid. In list mode, the same flags are passed to
    // each group instead.
    if (viewMode == AdminViewMode.GRID) {
        val shownCards = CardsTabContentItem.sortedForMode(
            when {
                // A selected set wins over the active-set filters and narrows by categoryCardIds.
                // The two active-set branches apply only when activeSet is not null, with the
                // in-set filter checked before the not-in-set one.
                selectedSetId != null -> searchFilteredCards.filter { it.id in categoryCardIds }
                activeSet != null && isSetFilterActive -> searchFilteredCards.filter { it.id in setCardIds }
                activeSet != null && isNotInSetFilter -> searchFilteredCards.filter { it.id !in setCardIds }
                else -> searchFilteredCards
            },
            cardSortMethod,
        )
        val gridState = rememberLazyGridState()
        // Keyed on the state object, so collection starts once and keeps running across
        // recompositions. It is launched before the empty check, so it stays active even when the
        // text is shown instead of the grid.
        LaunchedEffect(gridState) {
            snapshotFlow { gridState.firstVisibleItemIndex to gridState.firstVisibleItemScrollOffset }
                .collect(ScrollStateCollector(Ref.IntRef(), Ref.IntRef(), onScrollStateChanged))
        }
        // With no cards left after filtering, only the "nothing found" text is shown and no grid
        // is composed.
        if (shownCards.isEmpty()) {
            Text(
                stringResource(Strings.Admin.nothingFound),
                modifier = Modifier.padding(16.dp).testTag("adminSearchEmpty"),
            )
            return
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(CommunicatorGeometry.adminTileWidthDp().dp),
            state = gridState,
            modifier = Modifier.fillMaxSize().testTag("adminCardsGrid"),
            contentPadding = PaddingValues(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each item gets a key built by CardsTabItemsKey from the shown list and the card id
            // lambda. Keys in a lazy grid must be unique, so shownCards must not hold two cards
            // with the same id.
            items(count = shownCards.size, key = CardsTabItemsKey({ card: Card -> card.id }, shownCards)) { index ->
                CardsTabItemContent(
                    items = shownCards,
                    hasActiveSet = hasActiveSet,
                    actions = actions,
                    cardSortMethod = cardSortMethod,
                    categories = categories,
                    showUnavailableCardsInActiveSet = showUnavailableCardsInActiveSet,
                    itemIndex = index,
                )
            }
        }
    } else {
        val listState = rememberLazyListState()
        LaunchedEffect(listState) {
            snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
                .collect(ScrollStateCollector(Ref.IntRef(), Ref.IntRef(), onScrollStateChanged))
        }
        // Remembered with no key, so expansion and the extra-cards flags survive recomposition and
        // filter changes for as long as this branch stays composed. The null key stands for the
        // group of cards without a category.
        val expandedCategories = remember { mutableStateMapOf<Int?, Boolean>() }
        val showExtraByCategory = remember { mutableStateMapOf<Int?, Boolean>() }
        // Cards without a category collect under null. For example, take category 5 with sortOrder
        // 2, category 7 with sortOrder 1, cards only in 7 and one card with no category, and
        // showAllCategories false. The groups come out as [7, null].
        val cardsByCategory = searchFilteredCards.groupBy { it.categoryId }
        // Categories in their order, then the cards outside every category; empty categories only
        // when all categories are asked for.
        val groups = categories.sortedBy { it.sortOrder }
            .map { it.id as Int? }
            .plus(null)
            .filter { showAllCategories || cardsByCategory[it].orEmpty().isNotEmpty() }
        // A hash set makes the many per-card membership checks in the groups constant time,
        // instead of scanning the list each time.
        val activeSetIdsSet = setCardIds.toHashSet()
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp).testTag("adminCardsList"),
        ) {
            // The null group is keyed as -1, because lazy keys must be non-null to stay unique and
            // stable per group. The content returned by CardsTabContentItem is invoked in this
            // item's scope. isGlobalAvailabilityMode is true only when there is neither an active
            // set nor a selected set.
            items(groups, key = { it ?: -1 }) { catId ->
                CardsTabContentItem(
                    selectedCategoryId = selectedCategoryId,
                    searching = query.isNotEmpty(),
                    expandedCategories = expandedCategories,
                    catId = catId,
                    showOnlyNotInActiveSet = isNotInSetFilter,
                    categoryCards = cardsByCategory[catId].orEmpty(),
                    activeSet = activeSet,
                    cardSpacing = 8.dp,
                    category = categories.firstOrNull { it.id == catId },
                    selectedSetId = selectedSetId,
                    showOnlyActiveSet = isSetFilterActive,
                    isGlobalAvailabilityMode = activeSet == null && selectedSetId == null,
                    searchFilteredCards = searchFilteredCards,
                    selectedSetCardIds = categoryCardIds,
                    activeSetCardIds = setCardIds,
                    showExtraByCategory = showExtraByCategory,
                    activeSetIdsSet = activeSetIdsSet,
                    actions = actions,
                    unavailableSet = hashSetOf(),
                    cardSortMethod = cardSortMethod,
                    hasActiveSet = hasActiveSet,
                    showUnavailableCardsInActiveSet = showUnavailableCardsInActiveSet,
                    categories = categories,
                ).invoke(this)
            }
        }
    }
}

/**
 * One card chip of a category row: swipeable into and out of the active set while
 * [availabilityModifiersEnabled], otherwise a plain card with its menu.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.AdminCardChipContent(
    card: Card,
    hasActiveSet: Boolean,
    availabilityModifiersEnabled: Boolean = true,
    isInActiveSet: Boolean,
    isUnavailable: Boolean,
    showUnavailableCardsInActiveSet: Boolean,
    cardSortMethod: CardSortMethod,
    categories: List<CategoryEntity>,
    actions: AdminScreenActions,
) {
    // Wraps the card in a one-element list and turns each flag into a set holding the card's id or
    // an empty set. Passing hasActiveSet as false is how availabilityModifiersEnabled = false
    // takes effect.
    CardsTabFlowRowContent(
        extraCardsInCategory = listOf(card),
        unavailableSet = if (isUnavailable) hashSetOf(card.id) else hashSetOf(),
        activeSetIdsSet = if (isInActiveSet) hashSetOf(card.id) else hashSetOf(),
        hasActiveSet = hasActiveSet && availabilityModifiersEnabled,
        showUnavailableCardsInActiveSet = showUnavailableCardsInActiveSet,
        actions = actions,
        cardSortMethod = cardSortMethod,
        categories = categories,
    )
}
