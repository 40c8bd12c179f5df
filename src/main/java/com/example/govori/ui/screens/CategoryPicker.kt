/*
 * Shows a read-only text field that opens a dropdown of categories. Picking an entry reports its
 * id through onSelect, or null for the none entry, and closes the menu. The menu lists the tree
 * flattened from the categories that are not excluded. The field's text is built from the full
 * list instead, so a selected category still shows its path even when it is left out of the menu.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.govori.data.CategoryEntity
import com.example.govori.utils.buildTreePathLabel
import com.example.govori.utils.flattenTree

/**
 * A category chosen from the tree (indented by depth), with a "none" entry first; the field shows
 * the chosen category's path. Categories in [excludedIds] are not offered.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CategoryPicker(
    label: String,
    noneLabel: String,
    categories: List<CategoryEntity>,
    selectedId: Int?,
    onSelect: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    excludedIds: Set<Int> = emptySet(),
    testTag: String = "categoryPicker",
) {
    // Only whether the menu is open lives here; the caller owns the selection and passes it back
    // as selectedId.
    var expanded by remember { mutableStateOf(false) }
    // Recomputed only when the category list or the excluded set changes, not on each open or
    // pick; the filter runs before flattening, so excluded ids never become nodes.
    val nodes = remember(categories, excludedIds) {
        flattenTree(categories.filter { it.id !in excludedIds }, { it.id }, { it.parentId }, { it.sortOrder })
    }
    // Built from every category, not the filtered ones; an empty result, such as no selection or
    // an id missing from the list, falls back to noneLabel.
    val selectedLabel = buildTreePathLabel(categories, selectedId, { it.id }, { it.parentId }, { it.name })
        .ifEmpty { noneLabel }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        OutlinedTextField(
            value = selectedLabel,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth()
                .testTag(testTag)
        )
        // Dismissing by a tap outside or by back only closes the menu and leaves the selection as
        // it was.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Always the first entry, so the selection can be cleared to null.
            DropdownMenuItem(
                text = { Text(noneLabel) },
                onClick = { onSelect(null); expanded = false },
                modifier = Modifier.testTag("${testTag}_none")
            )
            // Each node is indented 16 dp per level of depth, so a node at depth 2 starts 32 dp
            // in; its test tag carries the category id.
            nodes.forEach { node ->
                DropdownMenuItem(
                    text = { Text(node.item.name, modifier = Modifier.padding(start = (node.depth * 16).dp)) },
                    onClick = { onSelect(node.item.id); expanded = false },
                    modifier = Modifier.testTag("${testTag}_${node.item.id}")
                )
            }
        }
    }
}
