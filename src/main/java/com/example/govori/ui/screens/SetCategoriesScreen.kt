/*
 * Lets the user tick which categories belong to a set. The screen collects all categories from
 * CategoryViewModel, drops deleted ones, and flattens them into (category, depth) rows with
 * categoryTreeRows. Separately, it asks SetViewModel for the set's current categories and seeds a
 * local selection from them. Until that callback fires the selection is null: a spinner shows and
 * Save stays disabled, so an empty selection can never overwrite the real one. Ticking only
 * changes the local set; nothing is written until Save passes the chosen entities to
 * updateSetCategories and navigates back.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.govori.data.CategoryEntity
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.ui.viewmodels.SetViewModel
import com.example.govori.utils.Strings

/**
 * Chooses which of the group's categories belong to a set; subcategories are indented under their
 * parents. Saving replaces the set's categories with the ticked ones and goes back.
 */
@Composable
fun SetCategoriesScreen(
    setId: Int,
    setViewModel: SetViewModel,
    categoryViewModel: CategoryViewModel,
    onBack: () -> Unit,
) {
    // The full category list comes from the view model's flow, and collection stops while the
    // lifecycle is below started.
    val allCategories by categoryViewModel.categories.collectAsStateWithLifecycle()
    // null until the set's current categories are loaded.
    var selectedIds by remember(setId) { mutableStateOf<Set<Int>?>(null) }
    // Keyed on setId, so opening the screen for another set reloads its selection.
    LaunchedEffect(setId) {
        // The callback writes into state. A null result (no such set) becomes an empty selection
        // rather than leaving the screen in loading.
        setViewModel.getSetWithCategories(setId) { loaded ->
            selectedIds = loaded?.categories.orEmpty().map { it.id }.toSet()
        }
    }
    // Only non-deleted categories are listed or saved, so Save drops from the set any deleted
    // category that was linked to it.
    val categories = allCategories.filter { it.deletedAt == null }
    // Keys compare by list equality, so the tree is rebuilt only when the filtered content
    // changes, not on every recomposition.
    val rows = remember(categories) { categoryTreeRows(categories) }

    Scaffold(
        topBar = {
            GovoriTopBar(
                title = stringResource(Strings.SetForm.categoriesTitle),
                onBack = onBack,
                backTestTag = "setCategoriesBackButton"
            )
        },
        bottomBar = {
            Button(
                onClick = {
                    val chosen = selectedIds.orEmpty()
                    setViewModel.updateSetCategories(setId, categories.filter { it.id in chosen })
                    onBack()
                },
                enabled = selectedIds != null,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .testTag("setCategoriesSave")
            ) {
                Text(stringResource(Strings.Actions.save))
            }
        }
    ) { padding ->
        val selected = selectedIds
        // Returning early leaves only the spinner; the bottom bar still renders, but its button
        // stays disabled while the selection is null.
        if (selected == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("setCategoriesList")
        ) {
            // With no categories at all, one placeholder line is shown instead of an empty list.
            if (rows.isEmpty()) {
                item {
                    Text(
                        stringResource(Strings.EmptyStates.empty),
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Each row is keyed by category id, which stays unique because categoryTreeRows emits
            // every id at most once.
            items(rows, key = { it.first.id }) { (category, depth) ->
                val checked = category.id in selected
                // The whole row toggles, building a new set from this composition's selection: {1,
                // 3} plus 5 gives {1, 3, 5}. Indentation grows by 24 dp per level, so depth 0
                // starts at 16 dp and depth 2 at 64 dp.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(
                            value = checked,
                            role = Role.Checkbox,
                            onValueChange = { on -> selectedIds = if (on) selected + category.id else selected - category.id }
                        )
                        .testTag("setCategory_${category.id}")
                        .padding(start = (16 + depth * 24).dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null onCheckedChange makes the checkbox display only, leaving clicks to
                    // the row's toggleable.
                    Checkbox(checked = checked, onCheckedChange = null)
                    Spacer(Modifier.width(12.dp))
                    Column { Text(category.name, style = MaterialTheme.typography.bodyLarge) }
                }
            }
        }
    }
}

/**
 * Categories in tree order (each parent followed by its children) with their depth; categories
 * whose parent is missing are shown at the top level.
 */
private fun categoryTreeRows(categories: List<CategoryEntity>): List<Pair<CategoryEntity, Int>> {
    // Ids present in the list decide below whether a parent reference counts.
    val ids = categories.map { it.id }.toSet()
    // A parentId that is absent from the list maps to the null key, so an orphan is grouped with
    // the roots. For example, a category whose parent 9 was deleted is listed at the top level.
    val children = categories.groupBy { it.parentId?.takeIf { p -> p in ids } }
    val rows = mutableListOf<Pair<CategoryEntity, Int>>()
    // Tracks visited ids so that no category is emitted twice.
    val seen = mutableSetOf<Int>()
    fun visit(category: CategoryEntity, depth: Int) {
        // add returns false for an id already visited, which stops recursion in a parent cycle and
        // keeps each category to one row.
        if (!seen.add(category.id)) return
        rows += category to depth
        // Depth-first: a category's whole subtree follows it before its next sibling, with
        // children in list order.
        children[category.id].orEmpty().forEach { visit(it, depth + 1) }
    }
    // Roots are visited first, in the order they appear in the list.
    children[null].orEmpty().forEach { visit(it, 0) }
    // A parent cycle leaves categories unreached from the top; they are listed at the top level.
    categories.forEach { visit(it, 0) }
    // Every category appears exactly once, since the last pass visits any category not yet
    // reached.
    return rows
}
