/*
 * Draws one set as a Material list row and wires its four callbacks to the row and its buttons.
 * Whether the set is active changes only the star's icon, description and tint, and how
 * SetNameText shows the name. Every clickable part is tagged with the set id for tests.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.example.govori.data.SetEntity
import com.example.govori.presentation.screens.admin.SetNameText
import com.example.govori.utils.Strings

/**
 * One row of the admin sets list: the star marks and toggles the active set, a tap on the row
 * selects the set, and the trailing buttons edit or delete it.
 */
@Composable
fun SetListItem(
    set: SetEntity,
    isActive: Boolean,
    onSetSelected: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A click on the row selects the set. Taps on the star, edit and delete buttons are handled by
    // those buttons and do not also trigger the row's click.
    ListItem(
        modifier = modifier
            .clickable(onClick = onSetSelected)
            .testTag("setItem_" + set.id),
        leadingContent = {
            IconButton(onClick = onToggleFavorite, modifier = Modifier.testTag("setActiveToggle_" + set.id)) {
                // An active set gets a filled star in the primary colour and an inactive one an
                // outlined star in onSurfaceVariant, each with its own spoken description.
                Icon(
                    imageVector = if (isActive) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = stringResource(if (isActive) Strings.Admin.setActiveDesc else Strings.Admin.setInactiveDesc),
                    tint = if (isActive) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        headlineContent = { SetNameText(set = set, isActiveSet = isActive) },
        trailingContent = {
            Row {
                // The edit button reuses the set form's edit title as its content description.
                IconButton(onClick = onEdit, modifier = Modifier.testTag("setEdit_" + set.id)) {
                    Icon(Icons.Filled.Edit, contentDescription = stringResource(Strings.SetForm.editTitle))
                }
                // Delete only calls onDelete; no confirmation is asked here.
                IconButton(onClick = onDelete, modifier = Modifier.testTag("setDelete_" + set.id)) {
                    Icon(Icons.Filled.Delete, contentDescription = stringResource(Strings.Actions.delete))
                }
            }
        },
    )
}
