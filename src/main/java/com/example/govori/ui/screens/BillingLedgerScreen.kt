/*
 * Shows a paged, filterable list of billing usage events, with one card per event.
 * BillingLedgerScreen takes the event list, filters it by the wallet scope of the chosen
 * BillingLedgerFilter, then slices the result into pages of BILLING_LEDGER_PAGE_SIZE. The selected
 * filter and page live in remembered state here, and the filter chips and the pager change them
 * through callbacks. Each visible event goes to BillingLedgerEventCard, which formats its date,
 * amount, parsed detail parts and tags. Changing the filter sends the page back to the first one,
 * and changing the page or filter scrolls the list back to the top.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.govori.data.BillingUsageEventEntity
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.utils.BillingDetailField
import com.example.govori.utils.BillingEventDetails
import com.example.govori.utils.BillingEventFormat

/**
 * Used both to count the pages and to slice each page, so changing it keeps the two in step.
 */
private const val BILLING_LEDGER_PAGE_SIZE = 20

/**
 * The when covers every BillingDetailField constant with no else branch, so adding a constant to
 * that enum stops this from compiling until a label is added here.
 */
private fun billingDetailLabel(field: BillingDetailField): String = when (field) {
    BillingDetailField.PHRASE -> "фраза"
    BillingDetailField.WORDS -> "слова"
    BillingDetailField.TEXT -> "текст"
    BillingDetailField.VOICE -> "голос"
    BillingDetailField.SOURCE -> "источник"
    BillingDetailField.QUERY -> "запрос"
    BillingDetailField.GROUP -> "группа"
}

/** Полная история токенов с фильтром по кошельку и постраничным выводом. */
@Composable
fun BillingLedgerScreen(
    events: List<BillingUsageEventEntity>,
    onBack: () -> Unit,
) {
    // Filters are compared by identity in the chips, and the initial value decides which chip is
    // highlighted on first display.
    var selectedFilter by remember { mutableStateOf(BillingLedgerFilter.ALL) }
    // A filter whose walletScope is null shows every event unchanged. Otherwise only events with
    // an equal walletScope are kept. Keyed on both inputs so the list is filtered again only when
    // the events or the filter change.
    val visibleEvents = remember(events, selectedFilter) {
        val scope = selectedFilter.walletScope
        if (scope != null) events.filter { it.walletScope == scope } else events
    }
    // Sums over the filtered events, not just the current page, so the total matches the count
    // shown beside it.
    val totalTokens = visibleEvents.sumOf { it.tokensUsed }
    // Ceiling division with a floor of one. For example, 41 events give (41 + 19) / 20 = 3 pages,
    // and 0 events still give 1, so pageCount - 1 is never negative in coerceIn.
    val pageCount = remember(visibleEvents) {
        maxOf(
            1,
            (visibleEvents.size + BILLING_LEDGER_PAGE_SIZE - 1) / BILLING_LEDGER_PAGE_SIZE
        )
    }
    var page by remember { mutableStateOf(0) }
    // The effect also runs once on first composition, which only sets the page to its initial
    // value. On later filter changes it runs after the frame is drawn, so the old page number can
    // still be read for one frame.
    LaunchedEffect(selectedFilter) { page = 0 }
    // Clamps the page that is read without changing the stored state. It covers the frame before
    // the reset above and lists that shrink while the filter stays the same. For example, page 4
    // with 3 pages reads as 2.
    val safePage = page.coerceIn(0, pageCount - 1)
    // For page 2 this drops 40 events and takes up to 20, so the last page may be shorter.
    val pageEvents = remember(visibleEvents, safePage) {
        visibleEvents
            .drop(safePage * BILLING_LEDGER_PAGE_SIZE)
            .take(BILLING_LEDGER_PAGE_SIZE)
    }
    val listState = rememberLazyListState()

    // One list state is shared by every page, so without this a new page would open at the scroll
    // offset of the previous one.
    LaunchedEffect(safePage, selectedFilter) { listState.scrollToItem(0) }

    Scaffold(topBar = { GovoriTopBar(title = "История токенов", onBack = onBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                BillingLedgerFilterChips(
                    selectedFilter = selectedFilter,
                    onFilterSelected = { selectedFilter = it },
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "${visibleEvents.size} операций",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = "$totalTokens токенов",
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            HorizontalDivider()

            // When no events are visible, only this message is shown, with neither the list nor
            // the pager.
            if (visibleEvents.isEmpty()) {
                Text(
                    text = "Операций пока нет",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // The weight gives the list the height left in the Column, so the pager below it
                // stays on screen instead of being pushed off by a long page.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .testTag("billingLedgerList"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Item keys come from event ids, and Compose's lazy lists reject a key
                    // repeated within the same list, so ids must be unique on each page.
                    items(pageEvents, key = { it.id }) { event ->
                        BillingLedgerEventCard(event = event)
                    }
                }

                // With a single page the pager is hidden entirely.
                if (pageCount > 1) {
                    BillingLedgerPager(
                        page = safePage,
                        pageCount = pageCount,
                        onPageSelected = { page = it },
                    )
                }
            }
        }
    }
}

/**
 * Gets the current page as a zero-based index but shows it one-based in the label. The arrow
 * buttons report page minus or plus one through onPageSelected and are disabled at the first and
 * last page, so the callback never gets an index outside 0 to pageCount - 1.
 */
@Composable
private fun BillingLedgerPager(
    page: Int,
    pageCount: Int,
    onPageSelected: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("billingLedgerPager"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = { onPageSelected(page - 1) },
            enabled = page > 0,
            modifier = Modifier.testTag("billingLedgerPrevPage"),
        ) {
            PreviousPageIcon()
        }
        Text(
            text = "Страница ${page + 1} из $pageCount",
            modifier = Modifier.testTag("billingLedgerPageLabel"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        IconButton(
            onClick = { onPageSelected(page + 1) },
            enabled = page < pageCount - 1,
            modifier = Modifier.testTag("billingLedgerNextPage"),
        ) {
            NextPageIcon()
        }
    }
}

/**
 * Takes one event and lays it out as a card. The top row shows the title and formatted date on the
 * left and the amount and balance on the right. The parsed detail lines and the tag row follow.
 * The date and the detail parts are remembered per input, so they are not rebuilt on every
 * recomposition.
 */
@Composable
internal fun BillingLedgerEventCard(event: BillingUsageEventEntity) {
    val dateText = remember(event.createdAt) {
        BillingEventFormat.formatMoment(event.createdAt)
    }
    // Only positive usage is shown as a debit in the error color. For example, tokensUsed 5 shows
    // "-5", while 0 or a negative value shows "0" in the muted color.
    val amountText = if (event.tokensUsed > 0) "-${event.tokensUsed}" else "0"
    val amountColor = if (event.tokensUsed > 0) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // Falls back to featureKey when featureTitle is null.
                    Text(
                        text = event.featureTitle ?: event.featureKey,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = dateText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = amountText,
                        color = amountColor,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The balance line is left out when tokenBalanceAfter is null.
                    event.tokenBalanceAfter?.let { balance ->
                        Text(
                            text = "остаток $balance",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // Parsed again only when one of the three inputs it reads changes. An empty result
            // hides the whole detail block.
            val details = remember(event.detailJson, event.walletScope, event.groupTitle) {
                BillingEventDetails.parts(event.detailJson, event.walletScope, event.groupTitle)
            }
            if (details.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("billingLedgerEventDetail"),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    for (part in details) {
                        // Phrase and text parts are shown in the stronger color and larger style,
                        // and every other field is muted. Each line is cut to three lines with an
                        // ellipsis.
                        val isContent = part.field == BillingDetailField.PHRASE ||
                            part.field == BillingDetailField.TEXT
                        Text(
                            text = "${billingDetailLabel(part.field)}: ${part.value}",
                            color = if (isContent) {
                                MaterialTheme.colorScheme.onSurface
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            style = if (isContent) {
                                MaterialTheme.typography.bodyMedium
                            } else {
                                MaterialTheme.typography.bodySmall
                            },
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                BillingLedgerEventTags(event = event)
            }
        }
    }
}

/** One chip per wallet filter; the selected one is highlighted. */
@Composable
private fun BillingLedgerFilterChips(
    selectedFilter: BillingLedgerFilter,
    onFilterSelected: (BillingLedgerFilter) -> Unit,
) {
    // Emits chips in the enum's declaration order. The test tag uses the constant name, so
    // renaming a constant changes its tag.
    BillingLedgerFilter.entries.forEach { filter ->
        FilterChip(
            selected = filter == selectedFilter,
            onClick = { onFilterSelected(filter) },
            label = { Text(filter.label) },
            modifier = Modifier.testTag("billingLedgerFilter_${filter.name}"),
        )
    }
}

/** Tags under an event: its wallet, where it was charged, the count of uses, unsent local spends. */
@Composable
private fun BillingLedgerEventTags(event: BillingUsageEventEntity) {
    // Uses the label of the first filter whose walletScope matches. If none matches, it shows the
    // raw scope string.
    val wallet = BillingLedgerFilter.entries
        .firstOrNull { it.walletScope == event.walletScope }?.label ?: event.walletScope
    BillingLedgerTag(wallet)
    // Known sources get a label, and any other source value is shown unchanged.
    BillingLedgerTag(
        when (event.source) {
            "server" -> "сервер"
            "local" -> "устройство"
            else -> event.source
        }
    )
    // Shown only for repeated use. For example, amount 3 adds a tag reading "×3", while amount 1
    // adds none.
    if (event.amount > 1) BillingLedgerTag("×${event.amount}")
    // Both conditions must hold, so server-side events and local events with syncedAt set get no
    // tag.
    if (event.walletScope == "local" && event.syncedAt == null) BillingLedgerTag("не отправлено")
}

/**
 * Draws every tag the same way under one shared test tag, so tests tell tags apart by their text.
 */
@Composable
private fun BillingLedgerTag(text: String) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier.testTag("billingLedgerEventTag"),
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and the content description gives the
 * icon-only button an accessible name.
 */
@Composable
private fun PreviousPageIcon() {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Предыдущая страница")
}

@Composable
private fun NextPageIcon() {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Следующая страница")
}
