/*
 * Shows the locally recorded communicator phrase history as a filterable, paginated list of cards,
 * followed by usage counts per category or set. CommunicatorHistoryScreen keeps entries whose
 * source is "local", passes them through filterCommunicatorHistory for the chosen filter, slices
 * the result into pages of HISTORY_PAGE_SIZE and renders each entry with HistoryRow. Tapping a row
 * stores it as the selected item, which opens HistoryDetailsDialog; deleting there calls back up
 * and clears the selection. buildLocalStatistics counts the same local entries regardless of the
 * filter, and StatisticsBreakdown switches between the category and set tallies. Card ids in each
 * entry are parsed from a comma-separated string, skipping pieces that are not integers.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.govori.data.CardEntity
import com.example.govori.data.CategoryEntity
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.SetEntity
import com.example.govori.presentation.history.CommunicatorHistoryFilter
import com.example.govori.presentation.history.filterCommunicatorHistory
import com.example.govori.ui.composables.CardThumbnail
import com.example.govori.ui.composables.GovoriTopBar
import java.text.DateFormat
import java.util.Date

/**
 * Number of entries per page; also the divisor in the page-count ceiling below.
 */
private const val HISTORY_PAGE_SIZE = 10

@Composable
fun CommunicatorHistoryScreen(
    history: List<CommunicatorHistoryEntity>,
    cards: List<CardEntity> = emptyList(),
    categories: List<CategoryEntity> = emptyList(),
    sets: List<SetEntity> = emptyList(),
    onEditPhrase: (CommunicatorHistoryEntity, String) -> Unit,
    onDelete: (CommunicatorHistoryEntity) -> Unit = {},
    onSavePhrase: (String, List<Int>) -> Unit = { _, _ -> },
    onPlayCard: (CardEntity) -> Unit = {},
    onBack: () -> Unit,
) {
    var selectedFilter by remember { mutableStateOf(CommunicatorHistoryFilter.ALL) }
    // One-based page index; set back to 1 whenever the filter changes and clamped down below when
    // the list shrinks.
    var page by remember { mutableIntStateOf(1) }
    // Non-null while the details dialog is open; holds the entry object captured at the moment its
    // row was tapped.
    var selectedItem by remember { mutableStateOf<CommunicatorHistoryEntity?>(null) }
    // Only entries recorded on this device are listed.
    val localHistory = remember(history) { history.filter { it.historySource == "local" } }
    // Recomputed only when the local list or the filter changes, so moving between pages does not
    // refilter.
    val filteredHistory = remember(localHistory, selectedFilter) {
        filterCommunicatorHistory(localHistory, selectedFilter)
    }
    // Ceiling division floored at 1, so an empty list still has one page: 23 entries give (23 + 9)
    // / 10 = 3 pages, while 0 entries give 0, coerced to 1.
    val pageCount = ((filteredHistory.size + HISTORY_PAGE_SIZE - 1) / HISTORY_PAGE_SIZE)
        .coerceAtLeast(1)
    // Keep the current page in range when the filtered list shrinks.
    if (page > pageCount) {
        // Writing state during composition triggers another pass with the clamped value; being on
        // page 3 when a filter leaves 12 entries moves to page 2.
        page = pageCount
    }
    // Page 2 of 23 entries drops the first 10 and takes indices 10 to 19; page 3 takes the
    // remaining 3.
    val visibleHistory = filteredHistory
        .drop((page - 1) * HISTORY_PAGE_SIZE)
        .take(HISTORY_PAGE_SIZE)
    // Statistics use the unfiltered local history, so changing the filter or the page does not
    // alter the breakdown.
    val statistics = remember(localHistory, cards, categories, sets) {
        buildLocalStatistics(localHistory, cards, categories, sets)
    }

    Scaffold(
        topBar = {
            GovoriTopBar(
                title = "История",
                onBack = onBack,
                backTestTag = "statisticsBackButton",
            )
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                StatisticsSection(title = "История", tag = "statisticsHistorySection") {
                    // Choosing a filter also returns to the first page, since the old page may not
                    // exist in the new result.
                    HistoryFilterSelector(selectedFilter) {
                        selectedFilter = it
                        page = 1
                    }
                    if (visibleHistory.isEmpty()) {
                        Text("Фраз пока нет")
                    } else {
                        visibleHistory.forEach { entry ->
                            HistoryRow(entry, cards, sets, onClick = { selectedItem = entry })
                        }
                    }
                    if (pageCount > 1) {
                        // Compact pager showing first page, ellipsis, previous, current, next,
                        // ellipsis, last. On page 5 of 9 it shows 1 … 4 [5] 6 … 9; on page 2 of 3
                        // it shows 1 [2] 3; on page 1 of 3 it shows [1] 2 3.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (page > 1) {
                                TextButton(onClick = { page = 1 }) { Text("1") }
                            }
                            // The leading ellipsis appears only when page - 1 is at least 3, that
                            // is when at least page 2 is hidden between the first-page button and
                            // the previous-page button.
                            if (page > 3) {
                                Text("…")
                            }
                            // The previous-page button appears only from page 3 on, so it never
                            // duplicates the button for page 1.
                            if (page > 2) {
                                TextButton(onClick = { page -= 1 }) { Text((page - 1).toString()) }
                            }
                            // The current page is marked by an outlined button whose click does
                            // nothing.
                            OutlinedButton(onClick = {}) { Text(page.toString()) }
                            // The next-page button stops one short of the last page, which has its
                            // own button below.
                            if (page < pageCount - 1) {
                                TextButton(onClick = { page += 1 }) { Text((page + 1).toString()) }
                            }
                            if (page < pageCount - 2) {
                                Text("…")
                            }
                            if (page < pageCount) {
                                TextButton(onClick = { page = pageCount }) { Text(pageCount.toString()) }
                            }
                        }
                    }
                }
            }
            item {
                StatisticsBreakdown(statistics)
            }
            item {
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }

    // The dialog is composed outside the Scaffold and only while an entry is selected; dismissing
    // or deleting sets the selection back to null, which removes it.
    selectedItem?.let { item ->
        HistoryDetailsDialog(
            entry = item,
            cards = cards,
            setEntity = sets.firstOrNull { it.id == item.setId },
            onDismiss = { selectedItem = null },
            onEdit = onEditPhrase,
            onDelete = {
                onDelete(item)
                selectedItem = null
            },
            onSave = onSavePhrase,
            onPlayCard = onPlayCard,
        )
    }
}

/**
 * Titled card wrapper used for both the history and the statistics sections; its content runs in a
 * Column scope with 12 dp spacing below the title.
 */
@Composable
private fun StatisticsSection(
    title: String,
    tag: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Dropdown offering the three history filters. The button label and the menu items repeat the same
 * filter-to-text mapping, so a new filter value must be added in both places; the when expression
 * must cover every value, so the label side will not compile if one is missing.
 */
@Composable
private fun HistoryFilterSelector(
    selectedFilter: CommunicatorHistoryFilter,
    onFilterSelected: (CommunicatorHistoryFilter) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    val label = when (selectedFilter) {
        CommunicatorHistoryFilter.ALL -> "Вся история"
        CommunicatorHistoryFilter.MODERATED -> "Фразы с модерацией"
        CommunicatorHistoryFilter.UNMODERATED -> "Фразы без модерации"
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Фильтр",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.testTag("historyFilter"),
            ) {
                Text(label)
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                listOf(
                    CommunicatorHistoryFilter.ALL to "Вся история",
                    CommunicatorHistoryFilter.MODERATED to "Фразы с модерацией",
                    CommunicatorHistoryFilter.UNMODERATED to "Фразы без модерации",
                ).forEach { (filter, filterLabel) ->
                    DropdownMenuItem(
                        text = { Text(filterLabel) },
                        onClick = {
                            expanded = false
                            onFilterSelected(filter)
                        },
                    )
                }
            }
        }
    }
}

/**
 * One clickable history card: up to six thumbnails of the entry's cards, the phrase, the set name
 * when it can be found, and the creation time.
 */
@Composable
private fun HistoryRow(
    entry: CommunicatorHistoryEntity,
    cards: List<CardEntity>,
    sets: List<SetEntity>,
    onClick: () -> Unit,
) {
    // Ids are parsed from the CSV in order; blank or non-numeric pieces and ids with no matching
    // card are dropped, so "4, x,9" yields the cards with ids 4 and 9 if both exist. Repeated ids
    // are kept.
    val entryCards = remember(entry.cardIdsCsv, cards) {
        entry.cardIdsCsv
            .split(',')
            .mapNotNull { id -> id.trim().toIntOrNull() }
            .mapNotNull { id -> cards.firstOrNull { card -> card.id == id } }
    }
    // createdAt is multiplied by 1000, so it is taken as seconds since the epoch; it is formatted
    // in the default locale and time zone with short date and time styles.
    val createdAtText = remember(entry.createdAt) {
        DateFormat
            .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(Date(entry.createdAt * 1000L))
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("historyEntry_${entry.id}"),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (entryCards.isNotEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // At most six thumbnails are shown; further cards still appear in the fallback
                    // text below when the phrase is blank.
                    entryCards.take(6).forEach { card ->
                        CardThumbnail(entity = card, size = 40)
                    }
                }
            }
            // A blank phrase falls back to the matched cards' names joined with spaces, which is
            // empty when no card matches.
            Text(entry.text.ifBlank { entryCards.joinToString(" ") { it.name } })
            // The set line is shown only when the entry has a set id and that id is present in
            // sets.
            entry.setId?.let { setId ->
                sets.firstOrNull { it.id == setId }?.let { set ->
                    Text(
                        text = "(${set.name})",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Text(
                text = createdAtText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Details dialog for one entry: card thumbnails that play on tap, the phrase or an edit field, and
 * the set name. The dismiss slot switches between delete and cancel according to the editing flag,
 * which is shared with HistoryDetailsDialogContent in the confirm slot.
 */
@Composable
private fun HistoryDetailsDialog(
    entry: CommunicatorHistoryEntity,
    cards: List<CardEntity>,
    setEntity: SetEntity?,
    onDismiss: () -> Unit,
    onEdit: (CommunicatorHistoryEntity, String) -> Unit,
    onDelete: () -> Unit,
    onSave: (String, List<Int>) -> Unit,
    onPlayCard: (CardEntity) -> Unit,
) {
    // Both states are keyed on entry.id, so opening a different entry starts outside editing mode
    // with that entry's text.
    val isEditingPhrase = remember(entry.id) { mutableStateOf(false) }
    val editedPhrase = remember(entry.id) { mutableStateOf(entry.text) }
    // Same CSV parsing as in HistoryRow; the raw ids are also handed to the confirm-button
    // content.
    val sourceCardIds = remember(entry.cardIdsCsv) {
        entry.cardIdsCsv.split(',').mapNotNull { it.trim().toIntOrNull() }
    }
    val sourceCards = remember(sourceCardIds, cards) {
        sourceCardIds.mapNotNull { id -> cards.firstOrNull { it.id == id } }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        // Play and edit buttons, or the save button while editing.
        confirmButton = {
            HistoryDetailsDialogContent(entry, sourceCardIds, isEditingPhrase, editedPhrase, onEdit, onSave, onDismiss)
        },
        modifier = Modifier.testTag("historyDetailsDialog"),
        dismissButton = {
            if (isEditingPhrase.value) {
                // Cancel leaves editing mode and discards the draft by restoring the stored text.
                TextButton(
                    onClick = {
                        isEditingPhrase.value = false
                        editedPhrase.value = entry.text
                    },
                ) {
                    Text("Отменить")
                }
            } else {
                // Delete runs the caller's handler, which in the screen also clears the selection
                // and so closes the dialog.
                TextButton(
                    onClick = onDelete,
                    modifier = Modifier.testTag("historyDeleteButton"),
                ) {
                    Text("Удалить")
                }
            }
        },
        title = { Text("Экран статистики") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (sourceCards.isNotEmpty()) {
                    Text("Карточки", style = MaterialTheme.typography.labelLarge)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keys combine position and card id, so a CSV listing the same card twice
                        // still gives unique keys.
                        itemsIndexed(sourceCards, key = { index, card -> "$index:${card.id}" }) { _, card ->
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CardThumbnail(
                                    entity = card,
                                    size = 52,
                                    modifier = Modifier.clickable { onPlayCard(card) },
                                )
                                Text(
                                    text = card.name,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
                Text("Фраза", style = MaterialTheme.typography.labelLarge)
                if (isEditingPhrase.value) {
                    OutlinedTextField(
                        value = editedPhrase.value,
                        onValueChange = { editedPhrase.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("historyPhraseEditField"),
                        singleLine = true,
                    )
                } else {
                    // Outside editing mode the stored text is shown, not the draft.
                    Text(entry.text)
                }
                setEntity?.let { set ->
                    Text("Набор", style = MaterialTheme.typography.labelLarge)
                    Text(
                        set.name,
                        modifier = Modifier.testTag("historySetName"),
                    )
                }
                Card {
                    Text(
                        text = "Нажмите на карточку, чтобы её озвучить",
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/**
 * Pair of chips that switches the statistics list between category rows and set rows.
 */
@Composable
private fun StatisticsBreakdown(statistics: LocalStatistics) {
    // The starting tab is chosen once, categories when any exist and sets otherwise; the remember
    // has no key, so later changes to statistics do not switch it.
    var showCategories by remember { mutableStateOf(statistics.categories.isNotEmpty()) }
    StatisticsSection(title = "Статистика", tag = "statisticsBreakdownSection") {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip(
                selected = showCategories,
                onClick = { showCategories = true },
                label = { Text("Категории") },
            )
            FilterChip(
                selected = showCategories.not(),
                onClick = { showCategories = false },
                label = { Text("Наборы") },
            )
        }

        // Rows arrive already sorted by count, highest first.
        val rows = if (showCategories) statistics.categories else statistics.sets
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(row.name)
                Text(
                    text = row.count.toString(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Tallies usage over the given history. Each entry with a set id adds one to that set; each card
 * id adds one per occurrence, and each occurrence also adds one to that card's category. For
 * entries "3,5" and "5" where card 5 is in category 2, card 5 counts 2 and category 2 gets 2 from
 * card 5.
 */
private fun buildLocalStatistics(
    history: List<CommunicatorHistoryEntity>,
    cards: List<CardEntity>,
    categories: List<CategoryEntity>,
    sets: List<SetEntity>,
): LocalStatistics {
    val cardsById = cards.associateBy { it.id }
    val categoriesById = categories.associateBy { it.id }
    val setsById = sets.associateBy { it.id }
    // Linked maps keep first-seen order and sortedByDescending is stable, so rows with equal
    // counts are listed in the order their ids first appeared in history.
    val cardCounts = linkedMapOf<Int, Int>()
    val categoryCounts = linkedMapOf<Int, Int>()
    val setCounts = linkedMapOf<Int, Int>()

    history.forEach { entry ->
        entry.setId?.let { setId ->
            setCounts[setId] = setCounts.getOrDefault(setId, 0) + 1
        }
        val cardIds = entry.cardIdsCsv
            .split(',')
            .mapNotNull { id -> id.trim().toIntOrNull() }
        cardIds.forEach { cardId ->
            cardCounts[cardId] = cardCounts.getOrDefault(cardId, 0) + 1
            // Card ids missing from cards, or cards with a null category, add nothing to category
            // counts but are still counted in cardCounts.
            cardsById[cardId]?.categoryId?.let { categoryId ->
                categoryCounts[categoryId] = categoryCounts.getOrDefault(categoryId, 0) + 1
            }
        }
    }

    // Ids with no matching card, category or set are counted but dropped here, so they never show
    // up as rows.
    return LocalStatistics(
        popularCards = cardCounts.mapNotNull { (id, count) ->
            cardsById[id]?.let { UsageRow(id, it.name, count) }
        }.sortedByDescending { it.count },
        categories = categoryCounts.mapNotNull { (id, count) ->
            categoriesById[id]?.let { UsageRow(id, it.name, count) }
        }.sortedByDescending { it.count },
        sets = setCounts.mapNotNull { (id, count) ->
            setsById[id]?.let { UsageRow(id, it.name, count) }
        }.sortedByDescending { it.count },
    )
}
