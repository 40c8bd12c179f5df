/*
 * Renders one lazy-list item with a filterable, paged history of communicator events inside a
 * statistics section. The caller supplies the current page's entries and the page count. User
 * choices go back into shared mutable state: the filter, the 1-based page number and the selected
 * entry. The page entries and page count are fixed when the object is built, so new values reach
 * the screen only through a new instance.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.govori.data.CardEntity
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.SetEntity
import com.example.govori.presentation.history.CommunicatorHistoryFilter

class CommunicatorHistoryItem(
    private val pageHistory: List<CommunicatorHistoryEntity>,
    private val totalPages: Int,
    private val selectedFilter: MutableState<CommunicatorHistoryFilter>,
    private val page: MutableIntState,
    private val cards: List<CardEntity>,
    private val sets: List<SetEntity>,
    private val selectedItem: MutableState<CommunicatorHistoryEntity?>
) {
    /**
     * Because this is an operator extension on LazyItemScope, it can only be called inside a lazy
     * list item with this instance in scope.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        StatisticsSection("История", "historySection") {
            // Changing the filter resets paging to the first page
            HistoryFilterSelector(
                selectedFilter.value,
                { selectedFilter.value = it; page.intValue = 1 }
            )
            // The empty placeholder and the pagination row are checked separately, so an empty
            // page can still show page controls when totalPages exceeds one.
            if (pageHistory.isEmpty()) {
                Text(
                    text = "История пуста",
                    modifier = Modifier
                        .padding(vertical = 20.dp)
                        .testTag("historyEmpty"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each click lambda captures its own event, so tapping a row stores exactly
                    // that entry in selectedItem.
                    pageHistory.forEach { event ->
                        HistoryRow(event, cards, sets) { selectedItem.value = event }
                    }
                }
            }
            // With zero or one page, the whole navigation row is hidden.
            if (totalPages > 1) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The enabled flags keep the page within 1..totalPages; for example, with 3
                    // pages, on page 3 only the back arrow works.
                    TextButton(onClick = { page.intValue -= 1 }, enabled = page.intValue > 1) { Text("←") }
                    Text("${page.intValue} / $totalPages", modifier = Modifier.testTag("historyPagination"))
                    TextButton(onClick = { page.intValue += 1 }, enabled = page.intValue < totalPages) { Text("→") }
                }
            }
        }
    }
}
