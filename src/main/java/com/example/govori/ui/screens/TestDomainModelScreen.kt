/*
 * This is a diagnostic list of the data that three Hilt-provided view models expose. It collects
 * the sets, the active set, the categories, the cards and the selected set id as lifecycle-aware
 * state. Everything is rendered in one LazyColumn with three sections, each introduced by a
 * DomainSectionHeader. Tapping a set calls cardsViewModel.setSelectedSet with its id, and tapping
 * the cards header calls it with null. The cards section shows whatever cardsViewModel.cards emits
 * after that change.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.CategoriesViewModel
import com.example.govori.presentation.viewmodel.SetsViewModel
import com.example.govori.ui.composables.GovoriTopBar

/**
 * Developer screen showing the domain model as the domain view models read it: the sets (the
 * active one marked), the categories with their parents, and the cards of the chosen set (tap a
 * set; tap the cards header for the cards outside every set).
 */
@Composable
fun TestDomainModelScreen(
    onBack: () -> Unit,
    cardsViewModel: CardsViewModel = hiltViewModel(),
    categoriesViewModel: CategoriesViewModel = hiltViewModel(),
    setsViewModel: SetsViewModel = hiltViewModel(),
) {
    val sets by setsViewModel.sets.collectAsStateWithLifecycle()
    val activeSet by setsViewModel.activeSet.collectAsStateWithLifecycle()
    val categories by categoriesViewModel.categories.collectAsStateWithLifecycle()
    val cards by cardsViewModel.cards.collectAsStateWithLifecycle()
    val selectedSetId by cardsViewModel.selectedSetId.collectAsStateWithLifecycle()
    // An id-to-name map is rebuilt on each recomposition. Parent and card-category labels are
    // looked up in it, and the raw id is shown when a name is missing.
    val categoryNames = categories.associate { it.id to it.name }

    Scaffold(
        topBar = { GovoriTopBar(title = "Доменная модель", onBack = onBack, backTestTag = "testDomainBackButton") },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).testTag("testDomainList")) {
            item { DomainSectionHeader("Наборы: ${sets.size}", "testDomainSets") }
            // Keys carry a section prefix because all three sections share one LazyColumn, and a
            // set, a category and a card may share a numeric id. For example, set 4 that is both
            // active and selected reads "id 4 · активный · выбран".
            items(sets, key = { "set-" + it.id }) { set ->
                ListItem(
                    modifier = Modifier.clickable { cardsViewModel.setSelectedSet(set.id) }.testTag("testDomainSet_" + set.id),
                    headlineContent = { Text(set.name) },
                    supportingContent = {
                        Text("id ${set.id}" + (if (set.id == activeSet?.id) " · активный" else "") + (if (set.id == selectedSetId) " · выбран" else ""))
                    },
                )
            }
            item { DomainSectionHeader("Категории: ${categories.size}", "testDomainCategories") }
            items(categories, key = { "category-" + it.id }) { category ->
                ListItem(
                    headlineContent = { Text(category.name) },
                    supportingContent = { Text("id ${category.id}" + (category.parentId?.let { " · в «${categoryNames[it] ?: it}»" } ?: "")) },
                )
            }
            item {
                // The header names the selected set by looking it up in sets, and falls back to
                // its id if it is not listed. A null selection gives the "вне наборов" suffix
                // instead. Only this header passes onClick.
                DomainSectionHeader(
                    text = "Карточки: ${cards.size}" + (selectedSetId?.let { id -> " · набор «${sets.firstOrNull { it.id == id }?.name ?: id}»" } ?: " · вне наборов"),
                    tag = "testDomainCards",
                    onClick = { cardsViewModel.setSelectedSet(null) },
                )
            }
            // A card whose categoryId 7 is not among the loaded categories reads "id N · «7»". The
            // unavailable marker is appended last.
            items(cards, key = { "card-" + it.id }) { card ->
                ListItem(
                    headlineContent = { Text(card.name) },
                    supportingContent = {
                        Text("id ${card.id}" + (card.categoryId?.let { " · «${categoryNames[it] ?: it}»" } ?: "") + (if (card.unavailableNow) " · недоступна" else ""))
                    },
                )
            }
        }
    }
}

/**
 * The clickable modifier is added before padding, so the padded area also reacts to taps. Without
 * onClick, an empty Modifier is chained, and the header is plain text.
 */
@Composable
private fun DomainSectionHeader(text: String, tag: String, onClick: (() -> Unit)? = null) {
    Text(
        text = text,
        modifier = Modifier
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag(tag),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}
