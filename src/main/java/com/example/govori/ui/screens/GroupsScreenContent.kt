/*
 * Builds the groups screen from its parameters: filter chips, an optional status line, an
 * empty-state label and a lazy list of group rows. The caller owns the filter and the list, and
 * gets user actions back through the two callbacks.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable fun GroupsScreenContent(
  padding: PaddingValues, statusMessage: String?,
  groups: List<GroupListItem>, filter: GroupsFilter,
  onFilterChange: (GroupsFilter) -> Unit, onOpenGroup: (GroupListItem) -> Unit,
) {
  // The outer padding from the caller is applied first, then a further 16 dp on each side.
  androidx.compose.foundation.layout.Column(
    modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)
      .testTag("groupsScreen"),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      GroupsFilterChips(filter = filter, onFilterChange = onFilterChange)
    }
    statusMessage?.let { Text(it, modifier = Modifier.testTag("groupsStatusMessage"),
      style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    // The label appears above the list, which stays in place, shows no rows and still fills the
    // remaining height.
    if (groups.isEmpty()) Text("Групп нет", modifier = Modifier.testTag("groupsEmpty"),
      color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Rows are keyed by id, so ids must be unique within groups; LazyColumn throws on a duplicate
    // key.
    LazyColumn(modifier = Modifier.fillMaxSize().testTag("groupsList"),
      verticalArrangement = Arrangement.spacedBy(8.dp)) { items(groups, key = { it.id }) { group ->
      GroupsListItemContent(group = group, onOpenGroup = onOpenGroup)
    } }
  }
}
