package com.example.govori.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.mutableStateOf
import com.example.govori.presentation.viewmodel.AudioPlaybackUiState
import com.example.govori.ui.composables.BackCard
import com.example.govori.ui.composables.SelectedCardsDisplayComposable
import com.example.govori.utils.CommunicatorGeometry
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.ui.composables.AudioCard
import com.example.govori.utils.MixedSortValues
import com.example.govori.utils.SortOverride
import com.example.govori.utils.Strings
import com.example.govori.utils.backendBorderStroke
import com.example.govori.utils.buildCategoryAdaptiveFrequencyMap
import com.example.govori.utils.compareCards
import com.example.govori.utils.compareMixedValues
import com.example.govori.utils.getNormalizedOrder
import com.example.govori.utils.mixedSortValuesOf
import com.example.govori.utils.orderUnavailableLast
import com.example.govori.utils.reorderKeysForDrop
import com.example.govori.utils.resolveBackendBackgroundColor
import com.example.govori.utils.resolveBackendBorderColor
import com.example.govori.utils.resolveBackendTextColor
import com.example.govori.utils.resolveInheritedCategoryAppearance
import kotlin.collections.getOrNull
import kotlin.math.abs


/**
 * One level of the category tree as a grid of category and card tiles: the communicator board,
 * the set board, the inline communicator of a dialogue and the admin cards tab all draw through
 * it. A back tile leads up a level when [onBack] is given; the selected-cards panel sits above or
 * below the grid; in admin mode tiles can be dragged, reordered and edited from a long-press menu,
 * and the cards outside the viewed set follow the grid under [notInSetTitle].
 */
@Composable
fun CategoryGridScreen(
    categories: List<CategoryEntity>,
    cards: List<Card>,
    selectedCategoryId: Int?,
    tileWidth: Dp,
    onCategorySelected: (Int) -> Unit,
    onCardClick: (Card) -> Unit,
    modifier: Modifier = Modifier,
    categoryTileWidth: Dp = tileWidth,
    horizontalSpacing: Dp = 8.dp,
    verticalSpacing: Dp = 8.dp,
    selectedCards: List<Card> = emptyList(),
    onClearSelected: () -> Unit = {},
    onSpeakSelected: () -> Unit = {},
    onSelectedCardClick: (Card) -> Unit = {},
    // The panel's long press starts the reorder drag, so no caller-defined long press reaches it.
    onSelectedCardLongClick: (Card) -> Unit = {},
    onMoveSelectedCard: (Int, Int) -> Unit = { _, _ -> },
    showSpeakButton: Boolean = true,
    selectedCardsPosition: SelectedCardsDisplayPosition = SelectedCardsDisplayPosition.ABOVE_GRID,
    selectedCardsVisibility: SelectedCardsDisplayVisibility = SelectedCardsDisplayVisibility.WHEN_NOT_EMPTY,
    clickBehavior: CardClickBehavior = CardClickBehavior.ADD_TO_SELECTED,
    selectedCardIds: List<Int> = emptyList(),
    // The panel's size is set from the size-adjust overlay, not from the grid.
    onSelectedCardsSizeChange: (Float) -> Unit = {},
    selectedCardsSizeDp: Float = CommunicatorGeometry.SELECTED_SIZE_DEFAULT_DP,
    audioPlayback: AudioPlaybackUiState = AudioPlaybackUiState(),
    selectedCardsMessage: String? = null,
    onPanelMenuClick: (() -> Unit)? = null,
    // Speaking on tap is decided by the caller's onCardClick (CardClickPolicy).
    autoSpeak: Boolean = false,
    onBack: (() -> Unit)? = null,
    showAllCards: Boolean = false,
    isAdminMode: Boolean = false,
    // The grid shows one level at a time, so it has no expanded branches of its own.
    expandedCategoryIds: Set<Int>? = null,
    notInSetCards: List<Card> = emptyList(),
    notInSetTitle: String? = null,
    setCategoryScope: Set<Int>? = null,
    isSetContextActive: Boolean = false,
    canEditSetMembership: Boolean = false,
    hideEmptyCategories: Boolean = true,
    unavailableCardIds: List<Int> = emptyList(),
    showDisabledCards: Boolean = isAdminMode,
    enableSwipes: Boolean = false,
    sortOverrides: Map<Int, SortOverride> = emptyMap(),
    categorySortOverrides: Map<Int, SortOverride> = emptyMap(),
    showSortOverridesInMainMode: Boolean = false,
    onMoveCardUp: (Int) -> Unit = {},
    onMoveCardDown: (Int) -> Unit = {},
    onResetCardBoost: (Int) -> Unit = {},
    onMoveCategoryUp: (Int) -> Unit = {},
    onMoveCategoryDown: (Int) -> Unit = {},
    onResetCategoryBoost: (Int) -> Unit = {},
    onMoveCardInTree: (Int, Int?, Int) -> Unit = { _, _, _ -> },
    onMoveCategoryInTree: (Int, Int?, Int) -> Unit = { _, _, _ -> },
    onReorderItemsInTree: (List<AdminTreeSortOrderUpdate>) -> Unit = {},
    onAddCardToActiveSet: (Int) -> Unit = {},
    onRemoveCardFromActiveSet: (Int) -> Unit = {},
    onToggleCardAvailability: (Int) -> Unit = {},
    onToggleCardGlobalAvailability: (Int) -> Unit = {},
    onAddCategoryToActiveSet: (Int) -> Unit = {},
    onRemoveCategoryFromActiveSet: (Int) -> Unit = {},
    onToggleCategoryAvailability: (Int) -> Unit = {},
    showAvailabilityToggles: Boolean = false,
    onDeleteCard: (Int) -> Unit = {},
    onDeleteCategory: (Int) -> Unit = {},
    onEditCard: (Int) -> Unit = {},
    onEditCategory: (Int) -> Unit = {},
    showEditActions: Boolean = false,
    gridState: LazyGridState = rememberLazyGridState(),
) {
    // A card hidden from students everywhere counts as unavailable just like one hidden in the set.
    val unavailableIds = remember(unavailableCardIds, cards) {
        // Computed only when the id list or the cards change, and kept as a set because it is
        // probed once per card and per tile below; for example, ids [3] plus a card 5 with
        // unavailableNow gives {3, 5}.
        unavailableCardIds.toSet() + cards.filter { it.unavailableNow }.map { it.id }
    }
    // Pending sort overrides always apply in admin mode; elsewhere only when asked for.
    val applyOverrides = isAdminMode || showSortOverridesInMainMode
    // When overrides are off, empty maps are passed on, so no pending override reaches the
    // sorting, boost or drop-order helpers and they fall back to the values stored on the
    // entities.
    val cardOverrides = if (applyOverrides) sortOverrides else emptyMap()
    val categoryOverrides = if (applyOverrides) categorySortOverrides else emptyMap()
    // The override maps are among the keys, so a change to a pending override rebuilds and
    // re-sorts the list just as a change to the data, the level or the filters does.
    val mixedItems = remember(
        categories, cards, selectedCategoryId, unavailableIds, showDisabledCards, showAllCards,
        hideEmptyCategories, setCategoryScope, cardOverrides, categoryOverrides
    ) {
        // In this branch the level, the set scope and the empty-category rule are ignored; the
        // only filtering is by availability, and unavailable cards are appended only when
        // showDisabledCards is true.
        if (showAllCards) {
            // Every card on one flat level, without category tiles.
            sortCardsByAvailability(cards, unavailableIds, showDisabledCards, cardOverrides)
                .map { CategoryGridItemModel.CardTile(it, it.id in unavailableIds) }
        } else {
            // includeEmptyCategories is the inverse of hideEmptyCategories; a null
            // setCategoryScope lets every child category through, while a non-null one keeps only
            // the child categories whose ids it contains.
            buildMixedItems(
                categories = categories,
                cards = cards,
                currentParentCategoryId = selectedCategoryId,
                categoryStats = buildCategoryTreeStats(categories, cards, unavailableIds),
                unavailableCardIds = unavailableIds,
                showDisabledCards = showDisabledCards,
                includeEmptyCategories = !hideEmptyCategories,
                allowedCategoryIds = setCategoryScope,
                categorySortOverrides = categoryOverrides,
                cardSortOverrides = cardOverrides
            )
        }
    }
    // The cards outside the set that belong to this level.
    val extraItems = remember(notInSetCards, selectedCategoryId, showAllCards) {
        // Extra tiles are always marked available; outside showAllCards only cards whose
        // categoryId equals the current level are kept, so at the root (null) only cards with no
        // category appear.
        notInSetCards
            .filter { showAllCards || it.categoryId == selectedCategoryId }
            .map { CategoryGridItemModel.CardTile(it, false) }
    }
    // Selected cards are marked on their tiles only while taps add cards to the phrase.
    val highlightedCards = if (clickBehavior == CardClickBehavior.ADD_TO_SELECTED) {
        // The highlight list joins the panel's cards with every card of this grid whose id is
        // listed in selectedCardIds; any other click behaviour highlights nothing.
        selectedCards + cards.filter { it.id in selectedCardIds }
    } else {
        emptyList()
    }
    // The parent of the viewed level is where a tile dropped on the back tile goes; it is null at
    // the root or when selectedCategoryId matches no category, and a back drop then moves the item
    // to the top level.
    val parentCategoryId = categories.firstOrNull { it.id == selectedCategoryId }?.parentId
    // Dragging requires both admin mode and edit actions; itemContent also turns it off for every
    // extra tile, so only the main list can be rearranged.
    val dragDropEnabled = isAdminMode && showEditActions

    // Each holder is a single value shared by all tiles and by buildCategoryGridContent, so at
    // most one item is dragged, in move mode, or showing its context menu at any moment; the keys
    // are the strings from getMixedItemKey.
    val draggedItemKeyState = remember { mutableStateOf<String?>(null) }
    val moveModeItemKeyState = remember { mutableStateOf<String?>(null) }
    val dropPreviewState = remember { mutableStateOf<AdminDropPreview?>(null) }
    // These three offsets are summed in resolveAdminDropPreview to place the pointer in the grid's
    // coordinates, so they must all be measured against the same origin.
    val dragStartItemOffsetState = remember { mutableStateOf(Offset.Zero) }
    val dragOffsetState = remember { mutableStateOf(Offset.Zero) }
    val dragPointerOffsetState = remember { mutableStateOf(Offset.Zero) }
    // The snapshot, not the live mixedItems, is what buildCategoryGridContent reorders while a
    // sort preview is shown; an empty snapshot turns the preview reordering off.
    val dragItemsSnapshotState = remember { mutableStateOf(emptyList<CategoryGridItemModel>()) }
    val contextMenuItemKeyState = remember { mutableStateOf<String?>(null) }

    // Builds the content holder for one tile. Extra tiles get no drag and are never treated as set
    // members, and category tiles are laid out at categoryTileWidth while card tiles use
    // tileWidth.
    fun itemContent(key: String, item: CategoryGridItemModel, isExtraItem: Boolean) = CategoryGridItemContent(
        itemKey = key,
        gridItem = item,
        gridState = gridState,
        isAdminDragDropEnabled = dragDropEnabled && !isExtraItem,
        mixedItems = mixedItems,
        currentParentCategoryId = selectedCategoryId,
        parentCategoryIdForBackDrop = parentCategoryId,
        categories = categories,
        cards = cards,
        categorySortOverrides = categoryOverrides,
        cardSortOverrides = cardOverrides,
        onMoveCardInTree = onMoveCardInTree,
        onMoveCategoryInTree = onMoveCategoryInTree,
        onReorderItemsInTree = onReorderItemsInTree,
        onCategoryClick = onCategorySelected,
        onSingleCardAction = onCardClick,
        enableLifecycleSwipes = enableSwipes,
        hasSelectedSet = canEditSetMembership,
        showDisabledCards = showDisabledCards,
        primaryItemsInSet = isSetContextActive && !isExtraItem,
        onAddCategoryToSet = onAddCategoryToActiveSet,
        onAddCardToSet = onAddCardToActiveSet,
        onToggleCategoryAvailability = onToggleCategoryAvailability,
        onToggleCardAvailability = onToggleCardAvailability,
        onRemoveCategoryFromSet = onRemoveCategoryFromActiveSet,
        onRemoveCardFromSet = onRemoveCardFromActiveSet,
        onToggleCardGlobalAvailability = onToggleCardGlobalAvailability,
        onDeleteCategory = onDeleteCategory,
        onDeleteCard = onDeleteCard,
        gridCellAlignment = Alignment.Center,
        draggedItemKeyState = draggedItemKeyState,
        moveModeItemKeyState = moveModeItemKeyState,
        dropPreviewState = dropPreviewState,
        dragStartItemOffsetState = dragStartItemOffsetState,
        dragOffsetState = dragOffsetState,
        dragPointerOffsetState = dragPointerOffsetState,
        dragItemsSnapshotState = dragItemsSnapshotState,
        contextMenuItemKeyState = contextMenuItemKeyState,
        renderedItemWidth = if (item is CategoryGridItemModel.CategoryTile) categoryTileWidth.value else tileWidth.value,
        selectedCards = highlightedCards,
        showAdminLifecycleControls = showAvailabilityToggles,
        onEditCategory = onEditCategory,
        onEditCard = onEditCard,
        onMoveCategoryUp = onMoveCategoryUp,
        onMoveCardUp = onMoveCardUp,
        onMoveCategoryDown = onMoveCategoryDown,
        onMoveCardDown = onMoveCardDown,
        onResetCategoryBoost = onResetCategoryBoost,
        onResetCardBoost = onResetCardBoost,
        isExtraItem = isExtraItem
    )

    // With any visibility other than ALWAYS, the panel disappears whenever no card is selected.
    val showPanel = selectedCardsVisibility == SelectedCardsDisplayVisibility.ALWAYS || selectedCards.isNotEmpty()
    // The panel is built once as a lambda so the same arguments serve both positions; its menu
    // button appears only when a menu callback is given.
    val panel: @Composable () -> Unit = {
        SelectedCardsDisplayComposable(
            selectedCards = selectedCards,
            allCategories = categories,
            onPlaySelected = onSpeakSelected,
            onClearSelected = onClearSelected,
            onCardPronounce = onSelectedCardClick,
            onMoveSelectedCard = onMoveSelectedCard,
            canPlaySelected = showSpeakButton,
            audioPlayback = audioPlayback,
            errorMessage = selectedCardsMessage,
            cardHeight = selectedCardsSizeDp,
            showMenuButton = onPanelMenuClick != null,
            onMenuClick = onPanelMenuClick
        )
    }
    Column(modifier = modifier) {
        // Only one of the two placements can match the position value, so the panel is drawn at
        // most once.
        if (showPanel && selectedCardsPosition == SelectedCardsDisplayPosition.ABOVE_GRID) panel()
        // weight(1f) lets the grid take the height left over by the panel, and the constraints
        // give the width used to count columns.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // As many columns as tiles of the wider kind fit, at least one.
            val cellWidth = maxOf(tileWidth, categoryTileWidth)
            // The Dp-by-Dp division yields a plain number, and one spacing is added to the width
            // because n tiles need only n minus one gaps. Example: width 360, tiles 100 and 110,
            // spacing 8 gives 368 / 118 = 3.1, so 3 columns.
            val columnCount = ((maxWidth + horizontalSpacing) / (cellWidth + horizontalSpacing)).toInt().coerceAtLeast(1)
            LazyVerticalGrid(
                columns = GridCells.Fixed(columnCount),
                state = gridState,
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(horizontalSpacing),
                verticalArrangement = Arrangement.spacedBy(verticalSpacing)
            ) {
                // In admin mode spanLastItem is false, so a lone last tile keeps a single cell
                // instead of stretching across the row.
                buildCategoryGridContent(
                    scope = this,
                    backTileId = selectedCategoryId,
                    onBackTileClick = onBack,
                    items = mixedItems,
                    columnCount = columnCount,
                    extraSectionTitle = notInSetTitle,
                    extraItems = extraItems,
                    spanLastItem = !isAdminMode,
                    draggedKeyState = draggedItemKeyState,
                    adminDropPreviewState = dropPreviewState,
                    gridItemsState = dragItemsSnapshotState,
                    backTileContent = {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // The back tile is added only when onBack is non-null, so the safe
                            // call always reaches a callback; it uses the card width even when
                            // category tiles are wider.
                            BackCard(
                                onClick = { onBack?.invoke() },
                                cardWidth = tileWidth,
                                modifier = Modifier.testTag("communicatorBackCard")
                            )
                        }
                    },
                    gridItemContent = { key, item -> with(itemContent(key, item, false)) { Content() } },
                    extraSectionHeader = { title -> with(ExtraSectionTitleItem(title)) { invoke() } },
                    extraItemContent = { key, item -> with(itemContent(key, item, true)) { Content() } }
                )
            }
        }
        if (showPanel && selectedCardsPosition == SelectedCardsDisplayPosition.BELOW_GRID) panel()
    }
}

/**
 * Only card tiles can be unavailable everywhere; a category tile always returns false, even when
 * all of its cards are hidden.
 */
internal fun isGloballyUnavailable(item: CategoryGridItemModel): Boolean {
    return item is CategoryGridItemModel.CardTile && item.card.unavailableNow
}

/**
 * Builds the ordered entries of one level for preview thumbnails with the same filtering, sorting
 * and availability split as buildMixedItems, but as CategoryPreviewEntry values and without any
 * preview cards of its own.
 */
private fun buildPreviewLevelItems(
    index: CategoryGridIndex,
    currentParentCategoryId: Int?,
    categoryStats: Map<Int, CategoryTreeStats>,
    unavailableCardIds: Set<Int>,
    showDisabledCards: Boolean,
    includeEmptyCategories: Boolean,
    allowedCategoryIds: Set<Int>?,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>
): List<CategoryPreviewEntry> {
    // Null means no restriction; with a set, a child category whose id is missing is skipped
    // together with everything beneath it.
    val allowedIds = allowedCategoryIds?.toSet()
    val categoryEntries = index.children(currentParentCategoryId)
        .filter { category ->
            allowedIds == null || category.id in allowedIds
        }
        .mapNotNull { category ->
            val stats = categoryStats[category.id] ?: CategoryTreeStats()
            // Tree stats cover the whole subtree, so a category counts as visible if any card
            // below it, at any depth, qualifies. Example: total 3, active 0 is hidden when
            // disabled cards are not shown, unless empty categories are included.
            val hasVisibleContent = if (showDisabledCards) {
                stats.total > 0
            } else {
                stats.active > 0
            }
            if (!hasVisibleContent && !includeEmptyCategories) return@mapNotNull null

            // A category is marked unavailable only when it has cards and none of them is active;
            // a category with no cards is never marked unavailable.
            CategoryPreviewEntry.CategoryEntry(
                category = category,
                isUnavailable = stats.total > 0 && stats.active == 0 && stats.unavailable > 0
            )
        }

    // Cards directly at this level come already sorted, and already stripped of unavailable ones
    // when disabled cards are hidden; their flag comes straight from the id set.
    val cardEntries = sortCardsByAvailability(
        cards = index.cardsOf(currentParentCategoryId),
        unavailableCardIds = unavailableCardIds,
        showDisabledCards = showDisabledCards,
        cardSortOverrides = cardSortOverrides
    ).map { card ->
        CategoryPreviewEntry.CardEntry(
            card = card,
            isUnavailable = unavailableCardIds.contains(card.id)
        )
    }

    val frequencies = index.categoryFrequencies
    // Adaptive ordering is used only below the root. Kotlin's sortedWith is stable, so the card
    // order from the earlier sort survives only among items that compare as equal.
    val ordered = (categoryEntries + cardEntries).sortedWith { left, right ->
        comparePreviewItems(
            left = left,
            right = right,
            adaptive = currentParentCategoryId != null,
            categoryFrequencies = frequencies,
            categorySortOverrides = categorySortOverrides,
            cardSortOverrides = cardSortOverrides
        )
    }
    // The split moves unavailable categories and cards behind all available ones, each part
    // keeping its sorted order, and drops them when disabled cards are hidden.
    val availableItems = ordered.filterNot { it.isUnavailable }
    val unavailableItems = ordered.filter { it.isUnavailable }
    return if (showDisabledCards) availableItems + unavailableItems else availableItems
}

/**
 * Preview variant of the level builder that never keeps empty categories, so a preview walk skips
 * subtrees with nothing to show.
 */
private fun getOrderedItemsForCategoryPreview(
    parentCategoryId: Int,
    index: CategoryGridIndex,
    categoryStats: Map<Int, CategoryTreeStats>,
    unavailableCardIds: Set<Int>,
    allowedCategoryIds: Set<Int>?,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>,
    showDisabledCards: Boolean
): List<CategoryPreviewEntry> {
    return buildPreviewLevelItems(
        index = index,
        currentParentCategoryId = parentCategoryId,
        categoryStats = categoryStats,
        unavailableCardIds = unavailableCardIds,
        showDisabledCards = showDisabledCards,
        includeEmptyCategories = false,
        allowedCategoryIds = allowedCategoryIds,
        categorySortOverrides = categorySortOverrides,
        cardSortOverrides = cardSortOverrides
    )
}

/**
 * Flattens a category's subtree into its cards in display order, depth first, with each
 * subcategory expanded where it sits; without a visited set passed in, every top-level call starts
 * a new one.
 */
private fun getOrderedCardsForCategoryPreview(
    categoryId: Int,
    index: CategoryGridIndex,
    categoryStats: Map<Int, CategoryTreeStats>,
    unavailableCardIds: Set<Int>,
    allowedCategoryIds: Set<Int>?,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>,
    showDisabledCards: Boolean,
    visited: MutableSet<Int> = mutableSetOf()
): List<CategoryPreviewCard> {
    // Guards against cycles in the category tree
    if (!visited.add(categoryId)) return emptyList()

    // Passing showDisabledCards through means an unavailable card or category appears in the
    // flattened list only when it is true, and then after the available ones of the same level.
    val items = getOrderedItemsForCategoryPreview(
        parentCategoryId = categoryId,
        index = index,
        categoryStats = categoryStats,
        unavailableCardIds = unavailableCardIds,
        allowedCategoryIds = allowedCategoryIds,
        categorySortOverrides = categorySortOverrides,
        cardSortOverrides = cardSortOverrides,
        showDisabledCards = showDisabledCards
    )
    // Example: a level of [card A, category X holding B and C, card D] yields [A, B, C, D], and a
    // category already visited on this walk yields nothing.
    return items.flatMap { item ->
        when (item) {
            is CategoryPreviewEntry.CardEntry -> {
                listOf(CategoryPreviewCard(item.card, item.isUnavailable))
            }
            is CategoryPreviewEntry.CategoryEntry -> {
                getOrderedCardsForCategoryPreview(
                    categoryId = item.category.id,
                    index = index,
                    categoryStats = categoryStats,
                    unavailableCardIds = unavailableCardIds,
                    allowedCategoryIds = allowedCategoryIds,
                    categorySortOverrides = categorySortOverrides,
                    cardSortOverrides = cardSortOverrides,
                    showDisabledCards = showDisabledCards,
                    visited = visited
                )
            }
        }
    }
}

/**
 * Picks up to maxPreview thumbnails for a category tile. First every visible item in order offers
 * one card, so each subcategory shows one picture before any shows a second; then the leftovers of
 * the subcategories are taken in turn; finally, if asked, unavailable cards fill the empty slots.
 */
private fun getCategoryPreviewCards(
    categoryId: Int,
    index: CategoryGridIndex,
    categoryStats: Map<Int, CategoryTreeStats>,
    unavailableCardIds: Set<Int>,
    allowedCategoryIds: Set<Int>?,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>,
    fillWithUnavailable: Boolean,
    maxPreview: Int
): List<CategoryPreviewCard> {
    // preview collects the result in order, and each entry of remainingGroups holds one
    // subcategory's cards that have not been used yet.
    val preview = mutableListOf<CategoryPreviewCard>()
    val remainingGroups = mutableListOf<MutableList<CategoryPreviewCard>>()
    // This first listing always hides disabled content, so nothing added before the unavailable
    // fill can be an unavailable card.
    val availableItems = getOrderedItemsForCategoryPreview(
        parentCategoryId = categoryId,
        index = index,
        categoryStats = categoryStats,
        unavailableCardIds = unavailableCardIds,
        allowedCategoryIds = allowedCategoryIds,
        categorySortOverrides = categorySortOverrides,
        cardSortOverrides = cardSortOverrides,
        showDisabledCards = false
    )

    // A direct card adds itself. A subcategory adds only its first flattened card and queues the
    // rest as one group; a subcategory with no visible cards adds nothing and queues no group.
    fun CategoryPreviewEntry.addFromItem() {
        if (preview.size >= maxPreview) return
        when (this) {
            is CategoryPreviewEntry.CardEntry -> {
                preview += CategoryPreviewCard(card, isUnavailable)
            }
            is CategoryPreviewEntry.CategoryEntry -> {
                val nestedCards = getOrderedCardsForCategoryPreview(
                    categoryId = category.id,
                    index = index,
                    categoryStats = categoryStats,
                    unavailableCardIds = unavailableCardIds,
                    allowedCategoryIds = allowedCategoryIds,
                    categorySortOverrides = categorySortOverrides,
                    cardSortOverrides = cardSortOverrides,
                    showDisabledCards = false
                ).toMutableList()
                if (nestedCards.isNotEmpty()) {
                    preview += nestedCards.removeAt(0)
                    remainingGroups += nestedCards
                }
            }
        }
    }

    // Only the first maxPreview items are tried at first, since at most one card comes from each
    // and the preview cannot take more.
    availableItems.take(maxPreview).forEach { item ->
        item.addFromItem()
    }

    // Items beyond the first maxPreview are tried only when an earlier subcategory contributed
    // nothing and left slots open.
    if (preview.size < maxPreview) {
        availableItems.drop(maxPreview).forEach { item ->
            if (preview.size < maxPreview) item.addFromItem()
        }
    }

    // Take the remaining nested cards one per group in turn until the preview is full
    var addedToAnyGroup = true
    // Example with maxPreview 4 and items [X with B1 B2 B3, Y with C1 C2]: the first pass gives
    // B1, C1; the rounds then add B2, C2, giving [B1, C1, B2, C2]. The loop ends when the preview
    // is full or a whole round adds nothing.
    while (preview.size < maxPreview && addedToAnyGroup) {
        addedToAnyGroup = false
        remainingGroups.forEach { group ->
            if (preview.size < maxPreview && group.isNotEmpty()) {
                preview += group.removeAt(0)
                addedToAnyGroup = true
            }
        }
    }

    // The ids already shown are collected so the second listing, which also includes disabled
    // content, cannot add the same card twice.
    if (fillWithUnavailable && preview.size < maxPreview) {
        val visibleCardIds = preview.mapTo(mutableSetOf()) { it.card.id }
        val allItems = getOrderedItemsForCategoryPreview(
            parentCategoryId = categoryId,
            index = index,
            categoryStats = categoryStats,
            unavailableCardIds = unavailableCardIds,
            allowedCategoryIds = allowedCategoryIds,
            categorySortOverrides = categorySortOverrides,
            cardSortOverrides = cardSortOverrides,
            showDisabledCards = true
        )

        // Only cards marked unavailable are taken in this pass; a subcategory is flattened with
        // disabled content included, and its unavailable cards are taken in order until the
        // preview is full.
        fun CategoryPreviewEntry.addUnavailableFromItem() {
            if (preview.size >= maxPreview) return
            when (this) {
                is CategoryPreviewEntry.CardEntry -> {
                    if (isUnavailable && !visibleCardIds.contains(card.id)) {
                        preview += CategoryPreviewCard(card, isUnavailable = true)
                    }
                }
                is CategoryPreviewEntry.CategoryEntry -> {
                    val nested = getOrderedCardsForCategoryPreview(
                        categoryId = category.id,
                        index = index,
                        categoryStats = categoryStats,
                        unavailableCardIds = unavailableCardIds,
                        allowedCategoryIds = allowedCategoryIds,
                        categorySortOverrides = categorySortOverrides,
                        cardSortOverrides = cardSortOverrides,
                        showDisabledCards = true
                    )
                    nested.forEach { item ->
                        if (
                            preview.size < maxPreview &&
                            item.isUnavailable &&
                            !visibleCardIds.contains(item.card.id)
                        ) {
                            preview += item
                        }
                    }
                }
            }
        }

        // allItems lists available entries before unavailable ones, so the walk reaches the
        // disabled content in the same order the grid would show it.
        allItems.forEach { item -> item.addUnavailableFromItem() }
    }

    // Every add is guarded by the size check, so this returns at most maxPreview cards, fewer when
    // the subtree has fewer.
    return preview.take(maxPreview)
}

/**
 * Sorts with compareCards and the overrides, then moves cards whose ids are in the set behind the
 * others, keeping each part's order, or drops them when disabled cards are hidden.
 */
private fun sortCardsByAvailability(
    cards: List<Card>,
    unavailableCardIds: Set<Int>,
    showDisabledCards: Boolean,
    cardSortOverrides: Map<Int, SortOverride>
): List<Card> {
    val ordered = cards.sortedWith { card1, card2 ->
        compareCards(card1, card2, cardSortOverrides)
    }
    val available = ordered.filterNot { unavailableCardIds.contains(it.id) }
    val unavailable = ordered.filter { unavailableCardIds.contains(it.id) }
    return if (showDisabledCards) available + unavailable else available
}

/**
 * Orders two grid tiles by turning each into MixedSortValues and handing both to
 * compareMixedValues, so categories and cards share one ordering; adaptive is passed through
 * unchanged.
 */
private fun compareGridItems(
    left: CategoryGridItemModel,
    right: CategoryGridItemModel,
    adaptive: Boolean,
    categoryFrequencies: Map<Int, Int>,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>
): Int {
    return compareMixedValues(
        left.toMixedSortValues(
            categoryFrequencies = categoryFrequencies,
            categorySortOverrides = categorySortOverrides,
            cardSortOverrides = cardSortOverrides
        ),
        right.toMixedSortValues(
            categoryFrequencies = categoryFrequencies,
            categorySortOverrides = categorySortOverrides,
            cardSortOverrides = cardSortOverrides
        ),
        adaptive = adaptive
    )
}

/**
 * Category tiles are valued with the frequency map and the category overrides; card tiles use only
 * the card overrides, so frequencies never affect how a card is placed.
 */
private fun CategoryGridItemModel.toMixedSortValues(
    categoryFrequencies: Map<Int, Int>,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>
): MixedSortValues {
    return when (val model = this) {
        is CategoryGridItemModel.CategoryTile -> {
            mixedSortValuesOf(model.category, categoryFrequencies, categorySortOverrides)
        }
        is CategoryGridItemModel.CardTile -> mixedSortValuesOf(model.card, cardSortOverrides)
    }
}

/**
 * Same comparison as compareGridItems, but for preview entries, so thumbnails follow the same
 * order as the tiles they summarise.
 */
private fun comparePreviewItems(
    left: CategoryPreviewEntry,
    right: CategoryPreviewEntry,
    adaptive: Boolean,
    categoryFrequencies: Map<Int, Int>,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>
): Int {
    return compareMixedValues(
        left.toMixedSortValues(
            categoryFrequencies = categoryFrequencies,
            categorySortOverrides = categorySortOverrides,
            cardSortOverrides = cardSortOverrides
        ),
        right.toMixedSortValues(
            categoryFrequencies = categoryFrequencies,
            categorySortOverrides = categorySortOverrides,
            cardSortOverrides = cardSortOverrides
        ),
        adaptive = adaptive
    )
}

/**
 * Mirrors the tile conversion for preview entries: categories use frequencies and category
 * overrides, cards only card overrides.
 */
private fun CategoryPreviewEntry.toMixedSortValues(
    categoryFrequencies: Map<Int, Int>,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>
): MixedSortValues {
    return when (val entry = this) {
        is CategoryPreviewEntry.CategoryEntry -> {
            mixedSortValuesOf(entry.category, categoryFrequencies, categorySortOverrides)
        }
        is CategoryPreviewEntry.CardEntry -> mixedSortValuesOf(entry.card, cardSortOverrides)
    }
}

/**
 * Long-press menu for an admin tile. Edit is always offered; boost and move entries need
 * allowSortActions; delete, and the everywhere-availability toggle for cards, need
 * showLifecycleControls; set entries need hasSetActions. Every entry only calls its callback.
 */
@Composable
internal fun AdminItemContextMenu(
    expanded: Boolean,
    model: CategoryGridItemModel,
    isInSet: Boolean,
    hasSetActions: Boolean,
    showDisabledCards: Boolean,
    showLifecycleControls: Boolean,
    allowSortActions: Boolean,
    categoryOverrides: Map<Int, SortOverride>,
    cardOverrides: Map<Int, SortOverride>,
    onDismissRequest: () -> Unit,
    onEdit: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onMove: () -> Unit,
    onResetBoost: () -> Unit,
    onAddToSet: () -> Unit,
    onRemoveFromSet: () -> Unit,
    onToggleAvailability: () -> Unit,
    onToggleGlobalAvailability: () -> Unit,
    onDelete: () -> Unit
) {
    // A pending sort override takes precedence over the stored boost.
    val currentBoost = when (model) {
        is CategoryGridItemModel.CategoryTile ->
            categoryOverrides[model.category.id]?.boost ?: model.category.boost
        is CategoryGridItemModel.CardTile ->
            cardOverrides[model.card.id]?.boost ?: model.card.boost
    }

    // Dismissal goes only through onDismissRequest; the entries themselves do not close the menu,
    // so callers close it in their callbacks if needed.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest
    ) {
        // The test tag tells category and card edit entries apart; the label is a fixed English
        // string, not a resource.
        DropdownMenuItem(
            text = { Text("Edit") },
            leadingIcon = {
                Icon(Icons.Default.Edit, contentDescription = null)
            },
            modifier = Modifier.testTag(
                if (model is CategoryGridItemModel.CategoryTile) {
                    "adminEditCategoryItem"
                } else {
                    "adminEditCardItem"
                }
            ),
            onClick = onEdit
        )
        // Boost Up is hidden when the effective boost is already 1, Boost Down when it is -1, and
        // Reset Boost when it is 0; an override's boost counts instead of the stored one.
        if (allowSortActions && currentBoost != 1) {
            DropdownMenuItem(
                text = { Text("Boost Up") },
                leadingIcon = {
                    Icon(Icons.Default.ArrowUpward, contentDescription = null)
                },
                modifier = Modifier.testTag("adminBoostUpItem"),
                onClick = onMoveUp
            )
        }
        if (allowSortActions && currentBoost != -1) {
            DropdownMenuItem(
                text = { Text("Boost Down") },
                leadingIcon = {
                    Icon(Icons.Default.ArrowDownward, contentDescription = null)
                },
                modifier = Modifier.testTag("adminBoostDownItem"),
                onClick = onMoveDown
            )
        }
        // Move… is offered whenever sort actions are allowed, whatever the boost.
        if (allowSortActions) {
            DropdownMenuItem(
                text = { Text("Move…") },
                leadingIcon = {
                    Icon(Icons.AutoMirrored.Filled.DriveFileMove, contentDescription = null)
                },
                modifier = Modifier.testTag("adminMoveItem"),
                onClick = onMove
            )
        }
        if (allowSortActions && currentBoost != 0) {
            DropdownMenuItem(
                text = { Text("Reset Boost") },
                leadingIcon = {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                },
                modifier = Modifier.testTag("adminResetBoostItem"),
                onClick = onResetBoost
            )
        }
        if (showLifecycleControls) {
            if (model is CategoryGridItemModel.CardTile) {
                // The label follows the card's stored unavailableNow flag, so a card hidden
                // everywhere offers Make available.
                val globalAvailabilityLabel = if (model.card.unavailableNow) {
                    "Make available"
                } else {
                    "Make unavailable"
                }
                DropdownMenuItem(
                    text = { Text(globalAvailabilityLabel) },
                    modifier = Modifier.testTag("adminToggleGlobalAvailability"),
                    onClick = onToggleGlobalAvailability
                )
            }
            // Delete shows for categories and cards alike, but only together with the lifecycle
            // controls.
            DropdownMenuItem(
                text = { Text("Delete") },
                modifier = Modifier.testTag("adminSoftDeleteItem"),
                onClick = onDelete
            )
        }
        if (hasSetActions) {
            if (isInSet) {
                // The in-set availability toggle is offered only while disabled items are shown,
                // since otherwise a tile made unavailable would vanish from the grid.
                if (showDisabledCards) {
                    // The label reads the tile's own isUnavailable, which for a category means
                    // every card in its subtree is unavailable.
                    val availabilityLabel = if (!model.isUnavailable) {
                        "Make unavailable in set"
                    } else {
                        "Make available in set"
                    }
                    DropdownMenuItem(
                        text = { Text(availabilityLabel) },
                        modifier = Modifier.testTag("adminToggleSetAvailability"),
                        onClick = onToggleAvailability
                    )
                }
                DropdownMenuItem(
                    text = { Text("Remove from set") },
                    modifier = Modifier.testTag("adminRemoveFromSet"),
                    onClick = onRemoveFromSet
                )
            } else {
                // Outside the set only adding is offered; an availability toggle for an item
                // outside the set never appears.
                DropdownMenuItem(
                    text = { Text("Add to set") },
                    modifier = Modifier.testTag("adminAddToSet"),
                    onClick = onAddToSet
                )
            }
        }
    }
}

// Draws a dashed rounded outline over the content, inset by half the stroke width.
internal fun Modifier.adminDropTargetOutline(
    color: androidx.compose.ui.graphics.Color
) = drawWithContent {
    // The content is drawn first, so the dashed outline lies over the tile, not under it.
    drawContent()
    val strokeWidth = 2.dp.toPx()
    // Half the stroke is inset on each side so the whole line stays inside the bounds. Example: a
    // 2 dp stroke at density 2 is 4 px wide, so the rectangle starts at (2, 2) and is 4 px smaller
    // each way.
    val inset = strokeWidth / 2f
    // The dash pattern of 14 on and 10 off is in pixels, so it does not scale with density, while
    // the width and the 12 dp corners do.
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(size.width - strokeWidth, size.height - strokeWidth),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(12.dp.toPx(), 12.dp.toPx()),
        style = Stroke(
            width = strokeWidth,
            pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(
                floatArrayOf(14f, 10f),
                0f
            )
        )
    )
}

// Draws one category tile of the grid: its colours, border, clickable card,
// and either the empty label or a 2x2 thumbnail layout.
@Composable
internal fun CategoryGridItem(
    category: CategoryEntity,
    allCategories: List<CategoryEntity>,
    cards: List<CategoryPreviewCard>,
    isUnavailable: Boolean,
    itemWidth: Dp,
    onSelect: () -> Unit,
    onOpenOptions: (() -> Unit)?,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.Center,
    cardModifier: Modifier = Modifier
) {
    // The inherited appearance is recomputed only when the category's own colour fields, its
    // parent or the category list change.
    val inherited = remember(
        category.id,
        category.parentId,
        category.bgColor,
        category.bgClass,
        category.textColor,
        category.textClass,
        allCategories
    ) {
        resolveInheritedCategoryAppearance(category, allCategories)
    }
    // The theme counts as dark when the surface luminance is below half, and both colour lookups
    // take that flag.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val background = remember(inherited, isDark) {
        resolveBackendBackgroundColor(inherited.bgColor, inherited.bgClass, isDark)
    }
    val categoryTextColor = remember(inherited, isDark) {
        resolveBackendTextColor(inherited.textColor, inherited.textClass, isDark)
    }
    // The border colour starts from the inherited background colour, with the theme outline as
    // fallback, and the border is rebuilt on every composition.
    val border = backendBorderStroke(
        category.borderWidth,
        resolveBackendBorderColor(inherited.bgColor, MaterialTheme.colorScheme.outline)
    )

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = contentAlignment
    ) {
        // Tapping selects the category; when onOpenOptions is null, combinedClickable gets no
        // long-press action.
        Card(
            modifier = cardModifier
                .width(itemWidth)
                .testTag("communicatorCategory_${category.id}")
                .combinedClickable(onClick = onSelect, onLongClick = onOpenOptions),
            shape = MaterialTheme.shapes.small,
            colors = CardDefaults.cardColors(containerColor = background ?: MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = border
        ) {
            val contentColor = categoryTextColor ?: MaterialTheme.colorScheme.onSurface
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A category with no preview cards shows the empty-state text in the same
                    // square space a thumbnail grid would take.
                    if (cards.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(Strings.EmptyStates.noCards),
                                color = contentColor,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    } else {
                        Column(modifier = Modifier.fillMaxSize()) {
                            // Thumbnails fill a two by two grid read row by row: index rowIndex *
                            // 2 + colIndex gives 0 and 1 in the top row and 2 and 3 below, so a
                            // preview list of five would show only four.
                            repeat(2) { rowIndex ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .weight(1f),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    repeat(2) { colIndex ->
                                        val previewCard = cards.getOrNull(rowIndex * 2 + colIndex)
                                        val cellModifier = Modifier
                                            .weight(1f)
                                            .fillMaxHeight()
                                        // Missing slots still get an empty weighted box, so one or
                                        // two thumbnails keep their quarter size instead of
                                        // stretching.
                                        if (previewCard == null) {
                                            Box(modifier = cellModifier)
                                        } else {
                                            // The thumbnail path is preferred and the full image
                                            // used only when it is null; unavailable cards are
                                            // drawn at half opacity.
                                            val imagePath = previewCard.card.thumbPath ?: previewCard.card.imagePath
                                            Image(
                                                painter = rememberAsyncImagePainter(model = imagePath),
                                                contentDescription = null,
                                                modifier = cellModifier,
                                                contentScale = ContentScale.Crop,
                                                alpha = if (previewCard.isUnavailable) 0.5f else 1f
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The name stays on one line with an ellipsis, and it is dimmed to half opacity
                // when the category is marked unavailable.
                Text(
                    text = category.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp),
                    color = contentColor.copy(alpha = if (isUnavailable) 0.5f else 1f),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }
    }
}

private fun readFloatState(state: MutableState<Float>): Float = state.value

private fun writeFloatState(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * Plain reads of the shared holders let buildCategoryGridContent fetch the drag key, preview and
 * snapshot in one place.
 */
private fun readStringState(state: MutableState<String?>): String? = state.value

private fun readOffsetState(state: MutableState<Offset>): Offset = state.value

private fun writeOffsetState(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

private fun readAdminDropPreview(state: MutableState<AdminDropPreview?>): AdminDropPreview? = state.value

private fun readGridItems(state: MutableState<List<CategoryGridItemModel>>): List<CategoryGridItemModel> = state.value

/**
 * Declares the grid's items in the given scope, in this order: the back tile, the main tiles
 * (reordered while a sort drop is previewed), then the extra section header and tiles. Each item's
 * key comes from getMixedItemKey, with fixed keys for the back tile and the header.
 */
private fun buildCategoryGridContent(
    scope: LazyGridScope,
    backTileId: Int?,
    onBackTileClick: (() -> Unit)?,
    items: List<CategoryGridItemModel>,
    columnCount: Int,
    extraSectionTitle: String?,
    extraItems: List<CategoryGridItemModel>,
    spanLastItem: Boolean,
    draggedKeyState: MutableState<String?>,
    adminDropPreviewState: MutableState<AdminDropPreview?>,
    gridItemsState: MutableState<List<CategoryGridItemModel>>,
    backTileContent: @Composable LazyGridItemScope.() -> Unit,
    gridItemContent: @Composable LazyGridItemScope.(key: String, item: CategoryGridItemModel) -> Unit,
    extraSectionHeader: @Composable LazyGridItemScope.(title: String) -> Unit,
    extraItemContent: @Composable LazyGridItemScope.(key: String, item: CategoryGridItemModel) -> Unit,
) {
    // The back tile needs both a current category and a back callback; its key is back_tile, the
    // key resolveAdminDropPreview treats as a drop onto the parent level.
    if (backTileId != null && onBackTileClick != null) {
        scope.item(key = "back_tile") {
            backTileContent()
        }
    }
    // The back tile takes the first slot, so it counts toward the cells used when working out the
    // last row.
    val backTileSlots = if (backTileId != null && onBackTileClick != null) 1 else 0
    val totalGridItems = backTileSlots + items.size
    // Example: a back tile plus 6 tiles in 3 columns is 7 slots, remainder 1, so the seventh slot
    // is alone on its row. With columnCount 1 the remainder is always 0 and no tile is stretched.
    val lastRowItemCount = totalGridItems % columnCount

    // While a sort drop is previewed, show the grid items in the order they would have after the drop.
    val sortPreview = readAdminDropPreview(adminDropPreviewState) as? AdminDropPreview.Sort
    val draggedKey = readStringState(draggedKeyState)
    // The preview order is built only while a sort preview, a dragged key and a non-empty snapshot
    // all exist; keys with no item in the snapshot are dropped, and otherwise the list given as
    // items is shown unchanged.
    val displayedItems = if (sortPreview != null && draggedKey != null && readGridItems(gridItemsState).isNotEmpty()) {
        val itemsByKey = readGridItems(gridItemsState).associateBy { getMixedItemKey(it) }
        val keys = readGridItems(gridItemsState).map { getMixedItemKey(it) }
        reorderKeysForDrop(keys, draggedKey, sortPreview.targetKey, sortPreview.placeAfterTarget)
            .mapNotNull { itemsByKey[it] }
    } else {
        items
    }

    // The stretch check uses positions in the shown list, so during a preview the tile that lands
    // in the last slot is the one that stretches.
    displayedItems.forEachIndexed { index, item ->
        val key = getMixedItemKey(item)
        // A lone item in the last row stretches over the whole row.
        val spanFullRow = spanLastItem && extraItems.isEmpty() && lastRowItemCount == 1 &&
            backTileSlots + index == totalGridItems - 1
        // maxLineSpan is the column count, so a stretched tile spans the whole row.
        scope.item(key = key, span = { GridItemSpan(if (spanFullRow) maxLineSpan else 1) }) {
            gridItemContent(key, item)
        }
    }

    // Extra tiles appear only with a title; a null title hides them even when the list is not
    // empty.
    if (extraSectionTitle != null && extraItems.isNotEmpty()) {
        scope.item(key = "extra_section_title", span = { GridItemSpan(maxLineSpan) }) {
            extraSectionHeader(extraSectionTitle)
        }
        // Extra keys get a prefix because lazy grid keys must be unique, and the same card id
        // could otherwise be keyed twice if a card appeared in both lists.
        extraItems.forEach { item ->
            val key = "extra_" + getMixedItemKey(item)
            scope.item(key = key) {
                extraItemContent(key, item)
            }
        }
    }
}

/**
 * Counts, for every category, the cards in its whole subtree: each card adds to its own category
 * and then to every ancestor up the parent chain.
 */
internal fun buildCategoryTreeStats(
    categories: List<CategoryEntity>,
    cards: List<Card>,
    unavailableCardIds: Set<Int>,
): Map<Int, CategoryTreeStats> {
    val parentIdsByCategoryId = categories.associate { it.id to it.parentId }
    val statsByCategoryId = mutableMapOf<Int, CategoryTreeStats>()

    cards.forEach { card ->
        val categoryId = card.categoryId ?: return@forEach
        val isUnavailable = card.id in unavailableCardIds
        // The visited set is new for each card, so a cycle in parent links stops the walk instead
        // of looping, while every other card still counts once per ancestor.
        val visited = mutableSetOf<Int>()
        var currentCategoryId: Int? = categoryId
        while (currentCategoryId != null && visited.add(currentCategoryId)) {
            val stats = statsByCategoryId.getOrPut(currentCategoryId) { CategoryTreeStats() }
            // Example: an unavailable card in C, where C's parent is B and B's parent is A, raises
            // total and unavailable by one in C, B and A alike.
            stats.total += 1
            if (isUnavailable) stats.unavailable += 1 else stats.active += 1
            // A parent id missing from the category list still gets its own stats entry, and the
            // walk ends there because the map has no parent for it.
            currentCategoryId = parentIdsByCategoryId[currentCategoryId]
        }
    }
    return statsByCategoryId
}

/**
 * Groups categories by parent id and cards by category id, with null as the top-level key in both,
 * and adds the adaptive frequency map computed with the card overrides.
 */
internal fun buildCategoryGridIndex(
    categories: List<CategoryEntity>,
    cards: List<Card>,
    cardSortOverrides: Map<Int, SortOverride>,
): CategoryGridIndex {
    return CategoryGridIndex(
        categories.groupBy { it.parentId },
        cards.groupBy { it.categoryId },
        buildCategoryAdaptiveFrequencyMap(categories, cards, cardSortOverrides),
    )
}

internal fun buildMixedItems(
    categories: List<CategoryEntity>,
    cards: List<Card>,
    currentParentCategoryId: Int?,
    categoryStats: Map<Int, CategoryTreeStats>,
    unavailableCardIds: Set<Int>,
    showDisabledCards: Boolean,
    includeEmptyCategories: Boolean,
    allowedCategoryIds: Set<Int>?,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>,
): List<CategoryGridItemModel> {
    // A fresh index is built on every call, so the grouping and frequency work is repeated each
    // time the mixed list is rebuilt.
    val allowedIds = allowedCategoryIds?.toSet()
    val index = buildCategoryGridIndex(categories, cards, cardSortOverrides)
    val childCategories = index.children(currentParentCategoryId)
        .filter { allowedIds == null || it.id in allowedIds }

    // Child categories are filtered by the same tree-stat rule as the preview levels: with
    // disabled cards shown any card in the subtree counts, otherwise only active ones.
    val categoryItems = childCategories.mapNotNull { category ->
        val stats = categoryStats[category.id] ?: CategoryTreeStats()
        val containsVisibleCards = if (showDisabledCards) stats.total > 0 else stats.active > 0

        if (!containsVisibleCards && !includeEmptyCategories) {
            return@mapNotNull null
        }

        // Arguments by position: the category, up to four preview cards with the unavailable fill
        // turned on only when disabled cards are shown, and the all-unavailable flag.
        CategoryGridItemModel.CategoryTile(
            category,
            getCategoryPreviewCards(
                category.id,
                index,
                categoryStats,
                unavailableCardIds,
                allowedIds,
                categorySortOverrides,
                cardSortOverrides,
                showDisabledCards,
                4,
            ),
            stats.total > 0 && stats.active == 0 && stats.unavailable > 0,
        )
    }

    // Only cards placed directly in the current category become card tiles; deeper cards appear
    // only as thumbnails of their category tiles.
    val currentCards = index.cardsOf(currentParentCategoryId)
    val sortedCards = sortCardsByAvailability(
        cards = currentCards,
        unavailableCardIds = unavailableCardIds,
        showDisabledCards = showDisabledCards,
        cardSortOverrides = cardSortOverrides,
    )

    val cardItems = sortedCards.map { card ->
        CategoryGridItemModel.CardTile(card, card.id in unavailableCardIds)
    }

    val categoryFrequencyMap = index.categoryFrequencies
    // Categories and cards are sorted together, so a card can appear between categories; adaptive
    // ordering is turned on below the root only.
    val mixed = (categoryItems + cardItems).sortedWith { a, b ->
        compareGridItems(
            a,
            b,
            currentParentCategoryId != null,
            categoryFrequencyMap,
            categorySortOverrides,
            cardSortOverrides,
        )
    }

    // Unavailable tiles, whether categories with only unavailable cards or cards in the
    // unavailable set, move behind the available ones or are dropped.
    val available = mixed.filterNot { it.isUnavailable }
    val unavailable = mixed.filter { it.isUnavailable }

    val ordered = if (showDisabledCards) available + unavailable else available

    // After the set-based split, the list goes once more through orderUnavailableLast, this time
    // testing only the card-level unavailableNow flag.
    return ordered.orderUnavailableLast { isGloballyUnavailable(it) }
}

/**
 * Returns the drop the pointer would make now: the back tile, dropping into a category, a sort
 * placement before or after a tile, or null when no suitable key is found.
 */
internal fun resolveAdminDropPreview(
    gridState: LazyGridState,
    draggedItemKey: String,
    draggedItem: CategoryGridItemModel,
    dragStartItemOffset: Offset,
    dragPointerOffset: Offset,
    dragOffset: Offset,
    mixedItems: List<CategoryGridItemModel>,
    categories: List<CategoryEntity>
): AdminDropPreview? {
    // Pointer position is the sum of the three offsets; for example, item offset (200, 100),
    // pointer at (30, 40) within it and drag (150, -20) give (380, 120).
    val pointerX = dragStartItemOffset.x + dragPointerOffset.x + dragOffset.x
    val pointerY = dragStartItemOffset.y + dragPointerOffset.y + dragOffset.y
    // The dragged tile and its two sort placeholders are skipped so the pointer never hits them,
    // bounds are inclusive on both edges, and the first match in layout order wins.
    val hitItem = gridState.layoutInfo.visibleItemsInfo
        .firstOrNull { info ->
            val key = info.key
            key != draggedItemKey &&
                key != "sort_placeholder_before_$draggedItemKey" &&
                key != "sort_placeholder_after_$draggedItemKey" &&
                pointerX >= info.offset.x &&
                pointerX <= info.offset.x + info.size.width &&
                pointerY >= info.offset.y &&
                pointerY <= info.offset.y + info.size.height
        }
    if (hitItem?.key == "back_tile") {
        return AdminDropPreview.BackTile
    }
    if (hitItem != null) {
        val rawKey = hitItem.key
        // A visible item whose key is not a string gives no preview.
        val targetKey = rawKey as? String ?: return null
        // Targets are looked up in mixedItems only, so a key not found there is handled as a plain
        // sort target below, even if it would be a category.
        val targetTile = mixedItems.firstOrNull { getMixedItemKey(it) == targetKey }
        val targetCategory = targetTile as? CategoryGridItemModel.CategoryTile
        if (targetCategory != null) {
            val targetId = targetCategory.category.id
            val draggedCategoryId = (draggedItem as? CategoryGridItemModel.CategoryTile)?.category?.id
            // Категорию нельзя положить в саму себя или в её потомка
            val isCategoryDrop = draggedCategoryId == null ||
                (targetId != draggedCategoryId && !isDescendantCategory(categories, draggedCategoryId, targetId))
            // The pointer's place across the target's width picks the drop. Example with width
            // 200: 50 px in gives 0.25, sort before; 100 gives 0.5, into the category; 150 gives
            // 0.75, sort after. A zero width counts as the middle.
            val fraction = if (hitItem.size.width > 0) {
                (pointerX - hitItem.offset.x) / hitItem.size.width.toFloat()
            } else {
                0.5f
            }
            val isInCategoryZone = fraction in 0.3f..0.7f
            // When entering the category is refused, the middle band becomes a sort placement
            // instead, split at the half.
            return if (isInCategoryZone && isCategoryDrop) {
                AdminDropPreview.CategoryTile(targetId)
            } else {
                AdminDropPreview.Sort(
                    targetKey = targetKey,
                    placeAfterTarget = fraction > 0.5f
                )
            }
        }
        // Card targets have no middle band: the left half places before the card, the right half
        // after it.
        val placeAfter = pointerX > hitItem.offset.x + hitItem.size.width / 2f
        return AdminDropPreview.Sort(targetKey, placeAfter)
    }
    // Ищем ближайший видимый тайл по расстоянию от его центра до курсора.
    val other = gridState.layoutInfo.visibleItemsInfo
        .filter {
            it.key != draggedItemKey &&
                it.key != "back_tile" &&
                it.key != "sort_placeholder_before_$draggedItemKey" &&
                it.key != "sort_placeholder_after_$draggedItemKey"
        }
    val nearest = other.minByOrNull { item ->
        val itemCenterX = item.offset.x + item.size.width / 2f
        val itemCenterY = item.offset.y + item.size.height / 2f
        abs(itemCenterX - pointerX) + abs(itemCenterY - pointerY)
    } ?: return null
    val key = nearest.key as? String ?: return null
    // The before-or-after choice uses only the horizontal position relative to the nearest tile's
    // centre, even when the pointer is above or below it.
    val placeAfter = pointerX > nearest.offset.x + nearest.size.width / 2f
    return AdminDropPreview.Sort(key, placeAfter)
}

/**
 * Applies a finished drop. The dragged item must be found in mixedItems by its key, otherwise
 * nothing happens; back-tile and category drops move the item into a new parent at the end of its
 * children, and sort drops rewrite the order of the whole level.
 */
internal fun handleAdminDrop(
    sourceKey: String,
    dropPreview: AdminDropPreview,
    currentParentCategoryId: Int?,
    parentCategoryIdForBackDrop: Int?,
    mixedItems: List<CategoryGridItemModel>,
    categories: List<CategoryEntity>,
    cards: List<Card>,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>,
    onMoveCardInTree: (Int, Int?, Int) -> Unit,
    onMoveCategoryInTree: (Int, Int?, Int) -> Unit,
    onReorderItemsInTree: (List<AdminTreeSortOrderUpdate>) -> Unit
) {
    val draggedItem = mixedItems.find { getMixedItemKey(it) == sourceKey } ?: return
    when (dropPreview) {
        AdminDropPreview.BackTile -> {
            val targetCat = parentCategoryIdForBackDrop
            // The dragged item's own key is skipped, so its old order cannot push the new position
            // further back.
            val sortAt = getNextSortOrderInCategory(
                targetCat, categories, cards,
                categorySortOverrides, cardSortOverrides,
                sourceKey
            )
            when (draggedItem) {
                is CategoryGridItemModel.CategoryTile -> {
                    onMoveCategoryInTree(draggedItem.category.id, targetCat, sortAt)
                }
                is CategoryGridItemModel.CardTile -> {
                    onMoveCardInTree(draggedItem.card.id, targetCat, sortAt)
                }
            }
        }
        is AdminDropPreview.CategoryTile -> {
            val draggedCategoryId = when (draggedItem) {
                is CategoryGridItemModel.CategoryTile -> draggedItem.category.id
                is CategoryGridItemModel.CardTile -> null
            }
            // The self-or-descendant guard runs again here, so a category preview reaching this
            // function, however it was made, can never put a category inside itself.
            val preventMoveIntoSelfOrDescendant = draggedCategoryId != null &&
                (dropPreview.categoryId == draggedCategoryId ||
                    isDescendantCategory(categories, draggedCategoryId, dropPreview.categoryId))
            if (preventMoveIntoSelfOrDescendant) return
            val newParentId = dropPreview.categoryId
            // The moved item goes after the largest effective order among the new parent's current
            // children.
            val sortOrder = getNextSortOrderInCategory(
                newParentId, categories, cards,
                categorySortOverrides, cardSortOverrides,
                sourceKey
            )
            when (draggedItem) {
                is CategoryGridItemModel.CategoryTile -> {
                    onMoveCategoryInTree(draggedItem.category.id, newParentId, sortOrder)
                }
                is CategoryGridItemModel.CardTile -> {
                    onMoveCardInTree(draggedItem.card.id, newParentId, sortOrder)
                }
            }
        }
        is AdminDropPreview.Sort -> {
            // Dropping an item onto itself does nothing, and no callback fires when the reorder
            // leaves the key order unchanged.
            if (sourceKey != dropPreview.targetKey) {
                val updates = buildTreeSortOrderUpdates(
                    mixedItems = mixedItems,
                    sourceKey = sourceKey,
                    targetKey = dropPreview.targetKey,
                    placeAfterTarget = dropPreview.placeAfterTarget
                )
                if (updates.isNotEmpty()) onReorderItemsInTree(updates)
            }
        }
    }
}

/** Ключ элемента смешанного списка: category_<id> для категории или card_<id> для карточки. */
private fun getMixedItemKey(
    item: CategoryGridItemModel
): String =
    when (item) {
        is CategoryGridItemModel.CategoryTile -> "category_${item.category.id}"
        is CategoryGridItemModel.CardTile -> "card_${item.card.id}"
    }

/** Текущий sort_order элемента: из override или из сущности. */
private fun getMixedItemOrder(
    item: CategoryGridItemModel,
    categorySortOverrides: Map<Int, SortOverride?>,
    cardSortOverrides: Map<Int, SortOverride?>
): Int =
    when (item) {
        is CategoryGridItemModel.CategoryTile -> categorySortOverrides[item.category.id]?.sortOrder ?: item.category.sortOrder
        is CategoryGridItemModel.CardTile -> cardSortOverrides[item.card.id]?.sortOrder ?: item.card.sortOrder
    }

/** Обновления sort_order для всех элементов списка после переноса sourceKey рядом с targetKey; пусто, если порядок не изменился. */
private fun buildTreeSortOrderUpdates(
    mixedItems: List<CategoryGridItemModel>,
    sourceKey: String,
    targetKey: String,
    placeAfterTarget: Boolean
): List<AdminTreeSortOrderUpdate> {
    val currentKeys = mixedItems.map { getMixedItemKey(it) }
    val reorderedKeys = reorderKeysForDrop(currentKeys, sourceKey, targetKey, placeAfterTarget)
    // List equality compares the keys one by one, so a drop that leaves every item where it was
    // sends no updates.
    if (reorderedKeys == currentKeys) return emptyList()
    val itemsByKey = mixedItems.associateBy { getMixedItemKey(it) }
    // An index with no matching item is skipped but still counts, so the following items keep
    // their positional values.
    return reorderedKeys.mapIndexedNotNull { index, key ->
        when (val item = itemsByKey[key]) {
            null -> null
            is CategoryGridItemModel.CategoryTile -> AdminTreeSortOrderUpdate(
                "category",
                item.category.id,
                getNormalizedOrder(index),
                0
            )
            is CategoryGridItemModel.CardTile -> AdminTreeSortOrderUpdate(
                "card",
                item.card.id,
                getNormalizedOrder(index),
                0
            )
        }
    }
}

/**
 * Новый sort_order при перетаскивании mixed-элемента в список (карточка или категория) рядом с targetKey.
 */
private fun getSortOrderForReorder(
    mixedItems: List<CategoryGridItemModel>,
    sourceKey: String,
    targetKey: String,
    placeAfterTarget: Boolean,
    categorySortOverrides: Map<Int, SortOverride?>,
    cardSortOverrides: Map<Int, SortOverride?>
): Int {
    val withoutDragged = mixedItems.filter { getMixedItemKey(it) != sourceKey }
    val targetIndex = withoutDragged.indexOfFirst { getMixedItemKey(it) == targetKey }.takeIf { it >= 0 } ?: return 0
    val insertIndex = if (placeAfterTarget) targetIndex + 1 else targetIndex
    val beforeItem = withoutDragged.getOrNull(insertIndex - 1)
    val afterItem = withoutDragged.getOrNull(insertIndex)
    val beforeOrder = beforeItem?.let { getMixedItemOrder(it, categorySortOverrides, cardSortOverrides) }
    val afterOrder = afterItem?.let { getMixedItemOrder(it, categorySortOverrides, cardSortOverrides) }
    return when {
        beforeOrder != null && afterOrder != null -> {
            if (afterOrder - beforeOrder > 1) beforeOrder + (afterOrder - beforeOrder) / 2
            else if (placeAfterTarget) beforeOrder + 1 else afterOrder - 1
        }
        beforeOrder != null -> beforeOrder + 1000
        afterOrder != null -> afterOrder - 1000
        else -> 0
    }
}

/**
 * Finds the order that places an item last in the target parent: the largest effective order among
 * its child categories and cards, excluding the skipped key, plus 1000. Example: orders 10, 2000
 * and 500 give 3000; no other children gives 1000.
 */
private fun getNextSortOrderInCategory(
    targetCategoryId: Int?,
    allCategories: List<CategoryEntity>,
    allCards: List<Card>,
    categorySortOverrides: Map<Int, SortOverride>,
    cardSortOverrides: Map<Int, SortOverride>,
    skippedKey: String
): Int {
    val allOrders = mutableListOf<Int>()
    // A null target matches categories with a null parent, so moving to the top level compares
    // against the other top-level categories and cards.
    allCategories.filter {
        val isTarget = it.parentId == targetCategoryId
        // A throwaway tile is built only to reuse getMixedItemKey, which gives the same category_
        // key used by the drag.
        val isNotSkipped = getMixedItemKey(CategoryGridItemModel.CategoryTile(it, emptyList(), false)) != skippedKey
        isTarget && isNotSkipped
    }.forEach { cat ->
        val order = categorySortOverrides[cat.id]?.sortOrder ?: cat.sortOrder
        allOrders.add(order)
    }
    allCards.filter {
        val isTarget = it.categoryId == targetCategoryId
        val isNotSkipped = "card_${it.id}" != skippedKey
        isTarget && isNotSkipped
    }.forEach { card ->
        val order = cardSortOverrides[card.id]?.sortOrder ?: card.sortOrder
        allOrders.add(order)
    }
    return (allOrders.maxOrNull() ?: 0) + 1000
}

/**
 * Returns true when sourceId is a proper ancestor of potentialChildId. For A, then B under A, then
 * C under B, (A, C) is true and (C, A) is false; equal ids give false unless a cycle loops back,
 * which is why callers also check equality.
 */
private fun isDescendantCategory(
    allCategories: List<CategoryEntity>,
    sourceId: Int,
    potentialChildId: Int
): Boolean {
    // An unknown child id counts as not a descendant.
    val child = allCategories.find { it.id == potentialChildId } ?: return false
    var current = child.parentId
    // Walks up the parent chain; the visited set stops on cyclic parent links.
    val visited = mutableSetOf<Int>()
    while (current != null && visited.add(current)) {
        if (current == sourceId) return true
        // Each step searches the whole list, so the cost grows with tree depth times the number of
        // categories.
        current = allCategories.find { it.id == current }?.parentId
    }
    return false
}

/**
 * Adds swipe gestures and matching accessibility actions for set and lifecycle operations to a
 * tile. When disabled, the modifier is returned unchanged; each direction's action is resolved
 * once from the tile's kind and set state, and NONE gets neither a swipe nor an accessibility
 * entry.
 */
internal fun Modifier.communicatorLifecycleSwipe(
    enabled: Boolean,
    enableGesture: Boolean = true,
    includeSemantics: Boolean = true,
    itemKey: String,
    item: CategoryGridItemModel,
    hasSelectedSet: Boolean,
    showDisabledCards: Boolean,
    isInSet: Boolean,
    onAddToSet: () -> Unit,
    onToggleAvailability: () -> Unit,
    onRemoveFromSet: () -> Unit,
    onToggleGlobalAvailability: () -> Unit,
    onSoftDelete: () -> Unit
): Modifier {
    if (!enabled) return this
    val leftAction = resolveSwipeAction(
        item = item,
        hasSelectedSet = hasSelectedSet,
        showDisabledCards = showDisabledCards,
        isInSet = isInSet,
        direction = CommunicatorSwipeDirection.LEFT
    )
    val rightAction = resolveSwipeAction(
        item = item,
        hasSelectedSet = hasSelectedSet,
        showDisabledCards = showDisabledCards,
        isInSet = isInSet,
        direction = CommunicatorSwipeDirection.RIGHT
    )

    return this
        .then(
            if (includeSemantics) {
                // Custom accessibility actions let screen-reader users run the same operations
                // without dragging; each handler returns true to report the action as handled.
                Modifier.semantics(mergeDescendants = false) {
                    customActions = buildList {
                        if (leftAction != CommunicatorSwipeAction.NONE) {
                            add(
                                CustomAccessibilityAction(
                                    label = leftAction.accessibilityLabel()
                                ) {
                                    performSwipeOperation(
                                        isInSet = isInSet,
                                        onAddToSet = onAddToSet,
                                        onToggleAvailability = onToggleAvailability,
                                        onRemoveFromSet = onRemoveFromSet,
                                        onToggleGlobalAvailability = onToggleGlobalAvailability,
                                        onSoftDelete = onSoftDelete,
                                        action = leftAction
                                    )
                                    true
                                }
                            )
                        }
                        if (rightAction != CommunicatorSwipeAction.NONE) {
                            add(
                                CustomAccessibilityAction(
                                    label = rightAction.accessibilityLabel()
                                ) {
                                    performSwipeOperation(
                                        isInSet = isInSet,
                                        onAddToSet = onAddToSet,
                                        onToggleAvailability = onToggleAvailability,
                                        onRemoveFromSet = onRemoveFromSet,
                                        onToggleGlobalAvailability = onToggleGlobalAvailability,
                                        onSoftDelete = onSoftDelete,
                                        action = rightAction
                                    )
                                    true
                                }
                            )
                        }
                    }
                }
            } else {Modifier}
        )
        .then(
            if (!enableGesture) {
                Modifier
            } else {
                // The gesture block restarts when the item key or either resolved action changes,
                // and a new drag total is kept for each run.
                Modifier.pointerInput(itemKey, leftAction, rightAction) {
                var dragX = 0f
                // The drag is recognised only after a long press, so a quick horizontal swipe does
                // nothing and the grid keeps its normal scrolling.
                detectDragGesturesAfterLongPress(
                    onDragStart = { dragX = 0f },
                    onDragEnd = {
                        // A swipe counts once the horizontal drag passes 35% of the item width.
                        val threshold = size.width * 0.35f
                        when {
                            // Example: a tile 300 px wide has a threshold of 105 px, so a total of
                            // -120 runs the left action, +110 the right one, and anything in
                            // between runs nothing.
                            dragX <= -threshold -> performSwipeOperation(
                                isInSet = isInSet,
                                onAddToSet = onAddToSet,
                                onToggleAvailability = onToggleAvailability,
                                onRemoveFromSet = onRemoveFromSet,
                                onToggleGlobalAvailability = onToggleGlobalAvailability,
                                onSoftDelete = onSoftDelete,
                                action = leftAction
                            )
                            dragX >= threshold -> performSwipeOperation(
                                isInSet = isInSet,
                                onAddToSet = onAddToSet,
                                onToggleAvailability = onToggleAvailability,
                                onRemoveFromSet = onRemoveFromSet,
                                onToggleGlobalAvailability = onToggleGlobalAvailability,
                                onSoftDelete = onSoftDelete,
                                action = rightAction
                            )
                        }
                        dragX = 0f
                    },
                    onDragCancel = { dragX = 0f },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragX += dragAmount.x
                    }
                )
            }
            }
        )
}

/**
 * Picks the action for one direction by tile kind: cards and categories have separate resolvers
 * that take the same flags plus the tile's own unavailable state.
 */
private fun resolveSwipeAction(
    item: CategoryGridItemModel,
    hasSelectedSet: Boolean,
    showDisabledCards: Boolean,
    isInSet: Boolean,
    direction: CommunicatorSwipeDirection
): CommunicatorSwipeAction = when (item) {
    is CategoryGridItemModel.CardTile -> resolveCardSwipeAction(
        direction,
        hasSelectedSet,
        showDisabledCards,
        isInSet,
        item.isUnavailable
    )
    is CategoryGridItemModel.CategoryTile -> resolveCategorySwipeAction(
        direction,
        hasSelectedSet,
        showDisabledCards,
        isInSet,
        item.isUnavailable
    )
}

/**
 * Turns an action into one operation through resolveSwipeOperation, with membership taken into
 * account, and calls the matching callback once; NONE calls nothing.
 */
private fun performSwipeOperation(
    isInSet: Boolean,
    onAddToSet: () -> Unit,
    onToggleAvailability: () -> Unit,
    onRemoveFromSet: () -> Unit,
    onToggleGlobalAvailability: () -> Unit,
    onSoftDelete: () -> Unit,
    action: CommunicatorSwipeAction
) {
    when (resolveSwipeOperation(action, isInSet)) {
        CommunicatorSwipeOperation.ADD_TO_SET -> onAddToSet()
        CommunicatorSwipeOperation.TOGGLE_SET_AVAILABILITY -> onToggleAvailability()
        CommunicatorSwipeOperation.REMOVE_FROM_SET -> onRemoveFromSet()
        CommunicatorSwipeOperation.TOGGLE_GLOBAL_AVAILABILITY -> onToggleGlobalAvailability()
        CommunicatorSwipeOperation.SOFT_DELETE -> onSoftDelete()
        CommunicatorSwipeOperation.NONE -> Unit
    }
}

/**
 * Wraps AudioCard in a full-width box, so the card sits at the given alignment inside a grid cell
 * wider than the card.
 */
@Composable
internal fun CardGridItem(
    card: Card,
    categories: List<CategoryEntity>,
    cardWidth: Dp,
    highlighted: Boolean,
    locked: Boolean,
    onShortPress: () -> Unit,
    onLongPress: (() -> Unit)?,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.Center,
    cardModifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = contentAlignment,
    ) {
        AudioCard(
            card,
            cardWidth,
            categories,
            cardModifier,
            onShortPress,
            onLongPress,
            highlighted,
            locked,
            // A locked card stays interactive only when it has a long-press action.
            !locked || onLongPress != null,
        )
    }
}

private fun setFirstText(value: MutableState<String>, text: String) {
    value.value = text
}

private fun setSecondText(value: MutableState<String>, text: String) {
    value.value = text
}

private fun setThirdText(value: MutableState<String>, text: String) {
    value.value = text
}

private fun setDropPreview(value: MutableState<AdminDropPreview?>, preview: AdminDropPreview?) {
    value.value = preview
}

private fun setItems(value: MutableState<List<CategoryGridItemModel>>, items: List<CategoryGridItemModel>) {
    value.value = items
}
