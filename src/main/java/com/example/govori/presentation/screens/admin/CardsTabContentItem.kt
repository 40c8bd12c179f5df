/*
 * Draws one category block of the admin card list: an optional header, then a wrapping row of card
 * chips, then, when expanded, an optional second group of cards that are not in the set. All
 * inputs arrive through the constructor and `invoke` composes them in one pass. It first works out
 * whether the block shows in full, is expanded, or can collapse at all. It then splits the
 * category's cards into set and non-set cards, and set cards into available and unavailable ones,
 * each ordered by `sortedForMode`. Expansion and the "show all" choice live in the two snapshot
 * maps keyed by `catId`, which this code both reads and writes, so a click here recomposes the
 * block.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.domain.model.Set
import com.example.govori.ui.screens.CardSortMethod
import com.example.govori.utils.orderUnavailableLast

/**
 * Holds a snapshot of admin-screen state for one category; `catId` is the key into both snapshot
 * maps, and a null `category` draws the uncategorized header.
 */
class CardsTabContentItem(
    private val selectedCategoryId: Int?,
    private val searching: Boolean,
    private val expandedCategories: SnapshotStateMap<Int?, Boolean>,
    private val catId: Int?,
    private val showOnlyNotInActiveSet: Boolean,
    private val categoryCards: List<Card>,
    private val activeSet: Set?,
    private val cardSpacing: Dp,
    private val category: CategoryEntity?,
    private val selectedSetId: Int?,
    private val showOnlyActiveSet: Boolean,
    private val isGlobalAvailabilityMode: Boolean,
    private val searchFilteredCards: List<Card>,
    private val selectedSetCardIds: List<Int>,
    private val activeSetCardIds: List<Int>,
    private val showExtraByCategory: SnapshotStateMap<Int?, Boolean>,
    private val activeSetIdsSet: HashSet<Int>,
    private val actions: AdminScreenActions,
    private val unavailableSet: HashSet<Int>,
    private val cardSortMethod: CardSortMethod,
    private val hasActiveSet: Boolean,
    private val showUnavailableCardsInActiveSet: Boolean,
    private val categories: List<CategoryEntity>
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // A chosen category or an active search always shows every card, so the stored
            // expansion flag is ignored then.
            val showFullCategory = selectedCategoryId != null || searching
            // A category with no entry in `expandedCategories` counts as collapsed.
            val isExpanded =
                if (showFullCategory) true else expandedCategories[catId] ?: false
            // Category can be collapsed only when it has more cards than the short preview shows
            val shouldLimit = if (showFullCategory) {
                false
            } else if (showOnlyNotInActiveSet) {
                // The not-in-active-set view previews ten cards, so only more than ten makes the
                // block collapsible.
                categoryCards.size > 10
            } else if (activeSet != null || selectedSetId != null) {
                // With a selected or active set, a category is collapsible when the collapsed view
                // hides any card, because it shows at most four available set cards and hides
                // every non-set or unavailable card. A selected set takes precedence.
                val setIds = if (selectedSetId != null) selectedSetCardIds.toHashSet() else activeSetIdsSet
                val availableCount = categoryCards.count { setIds.contains(it.id) && !unavailableSet.contains(it.id) }
                // Example: 7 cards, 3 in the set, 1 of those unavailable gives `availableCount` 2,
                // and 7 > 2, so the block is collapsible.
                categoryCards.size > minOf(availableCount, 4)
            } else {
                // With no set, the preview is the first four cards, so exactly four or fewer never
                // collapse.
                categoryCards.size > 4
            }

            if (selectedCategoryId == null) {
                // The header is drawn only in the all-categories view; a chosen category has no
                // header and cannot be toggled.
                var headerModifier: Modifier = Modifier
                    .padding(top = cardSpacing, bottom = 6.dp)
                    .fillMaxWidth()
                    .then(
                        if (category != null) Modifier.testTag("adminCategoryHeader_" + category.id)
                        else Modifier
                    )
                if (shouldLimit) {
                    // The lambda flips the `isExpanded` value read in this composition; the write
                    // to the snapshot map recomposes the block with the new state.
                    headerModifier = headerModifier.clickable {
                        expandedCategories[catId] = !isExpanded
                    }
                }
                Row(
                    modifier = headerModifier,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val bodyMedium = MaterialTheme.typography.bodyMedium
                    Text(
                        text = category?.name ?: "Без категории",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        // Больше в 1,25 раза
                        style = bodyMedium.copy(fontSize = bodyMedium.fontSize * 1.25f)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    // The uncategorized group has no entity to open, so it gets no view button.
                    if (category != null) {
                        IconButton(
                            onClick = {
                                actions.onViewCategory(category)
                            },
                            modifier = Modifier.testTag("viewCategory_" + category.id)
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.Visibility,
                                contentDescription = "Просмотр категории",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                    // The arrow shows only when collapsing would hide something, and it does the
                    // same toggle as a click on the header row.
                    if (shouldLimit) {
                        IconButton(
                            onClick = {
                                expandedCategories[catId] = !isExpanded
                            }
                        ) {
                            Icon(
                                imageVector = if (isExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                                contentDescription = if (isExpanded) "Свернуть" else "Развернуть"
                            )
                        }
                    }
                }
            }

            // True only for a plain category view with no set filter of any kind; then every card
            // of the category is shown together.
            val showOnlySelected = selectedCategoryId != null && selectedSetId == null && !showOnlyActiveSet && !showOnlyNotInActiveSet
            // Its negation becomes `availabilityModifiersEnabled` for every chip in the main row.
            val showAllForCategory = showOnlySelected || isGlobalAvailabilityMode
            // Cards are split into set and non-set groups whenever there is a selected or active
            // set, unless the plain category view applies.
            val showOnlyActive = !(showOnlySelected || selectedSetId == null && activeSet == null)
            // In a chosen category, the split starts from the search-filtered cards of this
            // category rather than from `categoryCards`.
            val orderedSourceForCategory = if (selectedCategoryId != null && showOnlyActive) {
                searchFilteredCards.filter { it.categoryId == catId }
            } else {
                categoryCards
            }
            // A selected set takes precedence over the active set for membership, just as in
            // `shouldLimit`.
            val setCardIds = if (selectedSetId != null) selectedSetCardIds else activeSetCardIds
            // The hash set is rebuilt only when the `setCardIds` list changes, so each `contains`
            // check below is a hash lookup.
            val selectedSetIdsSet = remember(setCardIds) { setCardIds.toHashSet() }

            // Without a split, every category card counts as active and no card is inactive.
            val activeCards = if (showOnlyActive) orderedSourceForCategory.filter { selectedSetIdsSet.contains(it.id) } else categoryCards
            val inactiveCards = if (showOnlyActive) orderedSourceForCategory.filterNot { selectedSetIdsSet.contains(it.id) } else emptyList()
            // Cards in `unavailableSet` are sorted apart and appended after the available ones, so
            // the unavailable ones come last even in custom order.
            val activeAvailable = sortedForMode(activeCards.filter { !unavailableSet.contains(it.id) }, cardSortMethod)
            val activeUnavailable = sortedForMode(activeCards.filter { unavailableSet.contains(it.id) }, cardSortMethod)
            val activeSorted = activeAvailable + activeUnavailable
            val inactiveSorted = sortedForMode(inactiveCards, cardSortMethod)
            // Expanded shows all set cards, falling back to every category card when none is in
            // the set. Collapsed shows the first 10 in the not-in-set view, the first 4 available
            // set cards in a split, or the first 4 sorted cards otherwise.
            val displayedCards = when {
                isExpanded -> when {
                    activeSorted.isNotEmpty() -> activeSorted
                    else -> sortedForMode(categoryCards, cardSortMethod)
                }
                showOnlyNotInActiveSet -> sortedForMode(categoryCards, cardSortMethod).take(10)
                // Collapsed set views hide unavailable cards entirely; in the example above only
                // the 2 available set cards appear.
                showOnlyActive -> activeAvailable.take(4)
                else -> sortedForMode(categoryCards, cardSortMethod).take(4)
            }

            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(cardSpacing, Alignment.Start),
                verticalArrangement = Arrangement.spacedBy(cardSpacing)
            ) {
                displayedCards.forEach { card ->
                    AdminCardChipContent(
                        card = card,
                        hasActiveSet = hasActiveSet,
                        availabilityModifiersEnabled = !showAllForCategory,
                        isInActiveSet = selectedSetIdsSet.contains(card.id),
                        isUnavailable = unavailableSet.contains(card.id),
                        showUnavailableCardsInActiveSet = showUnavailableCardsInActiveSet,
                        cardSortMethod = cardSortMethod,
                        categories = categories,
                        actions = actions
                    )
                }
            }

            // The non-set group appears only when the block is expanded against an active set and
            // both groups have cards.
            if (isExpanded
                && activeSet != null
                && !showOnlySelected
                && activeSorted.isNotEmpty()
                && inactiveSorted.isNotEmpty()
            ) {
                // A category with no entry counts as not yet revealed.
                val showExtra = showExtraByCategory[catId] ?: false
                // In the all-categories view the non-set cards stay behind a button until it is
                // pressed. A search or a chosen category skips the button and shows them at once.
                if (!(searching || selectedCategoryId != null) && !showExtra) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        OutlinedButton(
                            onClick = {
                                showExtraByCategory[catId] = true
                            }
                        ) {
                            Icon(
                                Icons.Default.Add,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("Показать все")
                        }
                    }
                } else {
                    // The faint divider separates set cards above from non-set cards below.
                    HorizontalDivider(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
                    )
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(cardSpacing, Alignment.Start),
                        verticalArrangement = Arrangement.spacedBy(cardSpacing)
                    ) {
                        // These chips check membership against the active set ids rather than
                        // `selectedSetIdsSet`, and they get no `availabilityModifiersEnabled`
                        // argument.
                        inactiveSorted.forEach { card ->
                            AdminCardChipContent(
                                card = card,
                                hasActiveSet = hasActiveSet,
                                isInActiveSet = activeSetIdsSet.contains(card.id),
                                isUnavailable = unavailableSet.contains(card.id),
                                showUnavailableCardsInActiveSet = showUnavailableCardsInActiveSet,
                                cardSortMethod = cardSortMethod,
                                categories = categories,
                                actions = actions
                            )
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Orders a card list for one sort method, then passes the result to `orderUnavailableLast`
         * keyed on each card's `unavailableNow` flag.
         */
        internal fun sortedForMode(list: List<Card>, method: CardSortMethod): List<Card> {
            val sorted = when (method) {
                // `sortedBy` is stable, so cards with equal `sortOrder` keep their incoming order.
                CardSortMethod.CUSTOM_ORDER -> list.sortedBy { it.sortOrder }
                CardSortMethod.USAGE_COUNT -> list.sortedByDescending { it.usageCount }
                // A card with no `lastUsedAt` is sorted as timestamp 0.
                CardSortMethod.LAST_USED -> list.sortedByDescending { it.lastUsedAt ?: 0L }
            }

            // This step is applied after every sort method, so its rule for `unavailableNow` holds
            // for all three orders.
            return sorted.orderUnavailableLast { it.unavailableNow }
        }
    }
}
