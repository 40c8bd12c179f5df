/*
 * Draws the groups list's pieces: a row of filter chips, one per GroupsFilter value, and a
 * clickable card per group summarizing its kind, activity and notes. Both are stateless; the
 * chosen filter and the tapped group go back through callbacks.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** One chip per filter tab of the groups list. */
@Composable
internal fun GroupsFilterChips(filter: GroupsFilter, onFilterChange: (GroupsFilter) -> Unit) {
    // Chips follow the enum's declaration order, and exactly one is selected, the one equal to
    // filter. Each test tag uses the enum name.
    GroupsFilter.entries.forEach { option ->
        FilterChip(
            selected = option == filter,
            onClick = { onFilterChange(option) },
            label = { Text(option.title) },
            modifier = Modifier.testTag("groupsFilter_${option.name}"),
        )
    }
}

/** A row of the groups list; tapping it opens the group's page. */
@Composable
internal fun GroupsListItemContent(group: GroupListItem, onOpenGroup: (GroupListItem) -> Unit) {
    // The whole card is the click target, and its tag carries the group id, e.g.
    // "groupsListItem_5".
    Card(
        onClick = { onOpenGroup(group) },
        modifier = Modifier.fillMaxWidth().testTag("groupsListItem_${group.id}"),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(group.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
            val kind = if (group.isLocal) "Локальная группа" else "Серверная группа #${group.id}"
            // Active groups get the " · активна" suffix and the primary color; inactive ones use
            // the muted variant color.
            Text(
                if (group.isActive) "$kind · активна" else kind,
                style = MaterialTheme.typography.bodySmall,
                color = if (group.isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag("groupsListItemKind"),
            )
            // Notes are collected first and then drawn one line each. A group on the device shows
            // its counts, otherwise a server-only note appears. The plan, migration and ownership
            // notes are added independently, so several can appear together.
            val notes = buildList {
                if (group.onDevice) {
                    add("Карточек: ${group.cardsCount}, категорий: ${group.categoriesCount}, наборов: ${group.setsCount}")
                } else {
                    add("Только на сервере")
                }
                if (group.hasActivePlan) add("Тариф Про подключён")
                if (group.needsServerMigration) add("Тариф оплачен — перенесите группу на сервер")
                if (group.belongsToOtherAccount) add("Группа не из этого аккаунта")
            }
            notes.forEach {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
