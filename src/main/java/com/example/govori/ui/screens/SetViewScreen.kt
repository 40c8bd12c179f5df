/*
 * Shows one set in a read-only view. It loads the set twice through two view-model callbacks, once
 * with its cards and once with its categories, and keeps each result in local state keyed by
 * setId. It also collects the group's category list from the category view model. It filters both
 * lists, then lays everything out in one adaptive lazy grid. Full-width header items come first,
 * followed by one cell per card. A spinner replaces the grid until the card load has delivered the
 * set.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.govori.data.SetWithCards
import com.example.govori.data.SetWithCategories
import com.example.govori.ui.composables.CardThumbnail
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.ui.viewmodels.SetViewModel
import com.example.govori.utils.Strings

/**
 * A set at a glance: its categories and the cards in it. A card opens its own screen; the button
 * opens the set's form.
 */
@Composable
fun SetViewScreen(
    setId: Int,
    setViewModel: SetViewModel,
    categoryViewModel: CategoryViewModel,
    onBack: () -> Unit,
    onNavigateToEdit: () -> Unit,
    onNavigateToCard: (Int) -> Unit,
) {
    // Both holders are keyed on setId. If the screen is shown for another set, they start again at
    // null, so the spinner is shown instead of the previous set's data.
    var setWithCards by remember(setId) { mutableStateOf<SetWithCards?>(null) }
    var setWithCategories by remember(setId) { mutableStateOf<SetWithCategories?>(null) }
    // Loaded each time the screen is shown, so edits made on the form are seen on return.
    LaunchedEffect(setId) {
        // The two loads report back on their own, in no fixed order. Each one only fills its own
        // holder, so the screen can recompose with one result present and the other still null.
        setViewModel.getSetWithCategories(setId) { setWithCategories = it }
        setViewModel.getSetWithCards(setId) { setWithCards = it }
    }
    val groupCategories by categoryViewModel.categories.collectAsStateWithLifecycle()
    // Only the card load decides whether the set counts as loaded. Until setWithCategories
    // arrives, the categories line shows the "none" text even though the set's name and cards are
    // already shown.
    val set = setWithCards?.set
    // Items in the trash are not shown; categories follow the group's order.
    val cards = setWithCards?.cards.orEmpty().filter { it.deletedAt == null }
    // The set's category ids act only as a filter over the group list, so names and order come
    // from groupCategories. For example, with group list [A(1), B(2), C(3)] and set ids {3, 1},
    // the line reads "A, C". A set category that is missing from the group list is not shown.
    val setCategoryIds = setWithCategories?.categories.orEmpty().map { it.id }.toSet()
    val categories = groupCategories.filter { it.id in setCategoryIds && it.deletedAt == null }

    Scaffold(
        topBar = {
            GovoriTopBar(
                title = set?.name.orEmpty(),
                onBack = onBack,
                backTestTag = "setViewBackButton"
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onNavigateToEdit,
                modifier = Modifier.testTag("setViewEdit")
            ) {
                Icon(Icons.Filled.Edit, contentDescription = stringResource(Strings.SetForm.editTitle))
            }
        }
    ) { padding ->
        if (set == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // This leaves the Scaffold content early, so the grid and its headers are never
            // composed while the set is null.
            return@Scaffold
        }
        // Adaptive columns fit as many cells of at least 96dp as the width allows. For example, a
        // 360dp screen less 32dp of padding leaves 328dp, and (328 + 8) / (96 + 8) gives 3 columns
        // of about 104dp each, so the 88dp thumbnail fits.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 96.dp),
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("setViewGrid"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            contentPadding = PaddingValues(16.dp)
        ) {
            // A span of maxLineSpan makes each header take a whole row, whatever the column count.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(Strings.SetForm.categoriesTitle), style = MaterialTheme.typography.titleMedium)
                    Text(
                        text = if (categories.isEmpty()) {
                            stringResource(Strings.SetForm.categoriesNone)
                        } else {
                            categories.joinToString(", ") { it.name }
                        },
                        modifier = Modifier.testTag("setViewCategories"),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "${stringResource(Strings.SetForm.cardsInSet)}: ${cards.size}",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            // The "no cards" line is an extra full-width item. The count header above it still
            // reads 0.
            if (cards.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        stringResource(Strings.EmptyStates.noCards),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.testTag("setViewNoCards")
                    )
                }
            }
            // Card ids serve as item keys, so they must be unique within the filtered list,
            // because lazy grids reject duplicate keys. The click passes only the id to the
            // caller.
            items(cards, key = { it.id }) { card ->
                Column(
                    modifier = Modifier
                        .clickable { onNavigateToCard(card.id) }
                        .testTag("setViewCard_${card.id}"),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CardThumbnail(entity = card, size = 88)
                    Text(
                        card.name,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
