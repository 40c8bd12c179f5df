/*
 * Draws the admin screen's search open/close icon button, which appears only on the cards tab.
 * Whether search counts as open comes from the shared visibility flag and the current query text
 * in the state. A click either closes search by clearing the query, or opens it by clearing the
 * category filter, reporting the change through the screen actions. The visibility flag is held by
 * the caller and updated here directly.
 */
package com.example.govori.presentation.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.example.govori.ui.screens.AdminTab

internal class AdminSearchToggle(
    private val state: AdminScreenState,
    private val actions: AdminScreenActions,
    private val searchVisible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (state.selectedTab == AdminTab.CARDS) {
            // Typed text keeps search open even when the flag is false; for example, a hidden flag
            // with query "abc" still shows the close icon.
            val searchActive = searchVisible.value || state.searchText.isNotEmpty()

            IconButton(
                onClick = {
                    // Closing clears the query; opening clears the category filter
                    if (searchActive) {
                        actions.onSearchQueryChanged("")
                        // The query is cleared as well as the flag, so the next recomposition sees
                        // both as inactive and shows the search icon.
                        searchVisible.value = false
                    } else {
                        actions.onCategoryFilterSelected(null)
                        searchVisible.value = true
                    }
                },
                modifier = Modifier.testTag("adminSearchButton")
            ) {
                Icon(
                    imageVector = if (searchActive) Icons.Default.Close else Icons.Default.Search,
                    contentDescription = if (searchActive) "Закрыть поиск" else "Поиск карточек"
                )
            }
        }
    }
}
