package com.example.govori.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.govori.utils.SortOverride

/**
 * Builds the admin long-press menu for one grid tile; which entries appear depends on the flags
 * and on the effective boost computed below.
 */
@Composable
internal fun AdminItemContextMenu(
    expanded: Boolean,
    model: CategoryGridItemModel,
    isInSet: Boolean,
    hasSetActions: Boolean,
    showDisabledCards: Boolean,
    showLifecycleControls: Boolean,
    allowSortActions: Boolean,
    categoryOverrides: Map<Int, SortOverride>,
    cardOverrides: Map<Int, SortOverride>,
    onDismissRequest: () -> Unit,
    onEdit: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onMove: () -> Unit,
    onResetBoost: () -> Unit,
    onAddToSet: () -> Unit,
    onRemoveFromSet: () -> Unit,
    onToggleAvailability: () -> Unit,
    onToggleGlobalAvailability: () -> Unit,
    onDelete: () -> Unit
) {
    // A pending sort override takes precedence over the stored boost.
    val currentBoost = when (model) {
        is CategoryGridItemModel.CategoryTile ->
            categoryOverrides[model.category.id]?.boost ?: model.category.boost
        is CategoryGridItemModel.CardTile ->
            cardOverrides[model.card.id]?.boost ?: model.card.boost
    }

    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest
    ) {
        DropdownMenuItem(
            text = { Text("Edit") },
            leadingIcon = {
                Icon(Icons.Default.Edit, contentDescription = null)
            },
            modifier = Modifier.testTag(
                if (model is CategoryGridItemModel.CategoryTile) {
                    "adminEditCategoryItem"
                } else {
                    "adminEditCardItem"
                }
            ),
            onClick = onEdit
        )
        // Boost values -1, 0 and 1 are the only ones these checks single out; Boost Up is hidden
        // once the effective boost is already 1, so the action never offers a step past the top.
        if (allowSortActions && currentBoost != 1) {
            DropdownMenuItem(
                text = { Text("Boost Up") },
                leadingIcon = {
                    Icon(Icons.Default.ArrowUpward, contentDescription = null)
                },
                modifier = Modifier.testTag("adminBoostUpItem"),
                onClick = onMoveUp
            )
        }
        // Hidden at -1 for the same reason as Boost Up, mirrored at the bottom end.
        if (allowSortActions && currentBoost != -1) {
            DropdownMenuItem(
                text = { Text("Boost Down") },
                leadingIcon = {
                    Icon(Icons.Default.ArrowDownward, contentDescription = null)
                },
                modifier = Modifier.testTag("adminBoostDownItem"),
                onClick = onMoveDown
            )
        }
        if (allowSortActions) {
            DropdownMenuItem(
                text = { Text("Move…") },
                leadingIcon = {
                    Icon(Icons.AutoMirrored.Filled.DriveFileMove, contentDescription = null)
                },
                modifier = Modifier.testTag("adminMoveItem"),
                onClick = onMove
            )
        }
        // Reset only appears when there is something to reset; an effective boost of 0 hides it,
        // including when a pending override already sets 0 over a stored nonzero boost.
        if (allowSortActions && currentBoost != 0) {
            DropdownMenuItem(
                text = { Text("Reset Boost") },
                leadingIcon = {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                },
                modifier = Modifier.testTag("adminResetBoostItem"),
                onClick = onResetBoost
            )
        }
        if (showLifecycleControls) {
            // Global availability applies to cards only; category tiles get just the Delete entry
            // under lifecycle controls.
            if (model is CategoryGridItemModel.CardTile) {
                // Like the set toggle, this label names the opposite of the current state: a card
                // hidden from students offers "Make available".
                val globalAvailabilityLabel = if (model.isHiddenFromStudents) {
                    "Make available"
                } else {
                    "Make unavailable"
                }
                DropdownMenuItem(
                    text = { Text(globalAvailabilityLabel) },
                    modifier = Modifier.testTag("adminToggleGlobalAvailability"),
                    onClick = onToggleGlobalAvailability
                )
            }
            DropdownMenuItem(
                text = { Text("Delete") },
                modifier = Modifier.testTag("adminSoftDeleteItem"),
                onClick = onDelete
            )
        }
        // Set actions are mutually exclusive by membership: an item in the set can be removed (and
        // possibly toggled), an item outside it can only be added.
        if (hasSetActions) {
            if (isInSet) {
                // The per-set availability toggle is offered only while disabled cards are shown,
                // so an item made unavailable stays reachable to toggle back.
                if (showDisabledCards) {
                    // The label describes the action, not the state: an item currently available
                    // in the set shows "Make unavailable in set".
                    val availabilityLabel = if (model.isAvailableInSet()) {
                        "Make unavailable in set"
                    } else {
                        "Make available in set"
                    }
                    DropdownMenuItem(
                        text = { Text(availabilityLabel) },
                        modifier = Modifier.testTag("adminToggleSetAvailability"),
                        onClick = onToggleAvailability
                    )
                }
                DropdownMenuItem(
                    text = { Text("Remove from set") },
                    modifier = Modifier.testTag("adminRemoveFromSet"),
                    onClick = onRemoveFromSet
                )
            } else {
                DropdownMenuItem(
                    text = { Text("Add to set") },
                    modifier = Modifier.testTag("adminAddToSet"),
                    onClick = onAddToSet
                )
            }
        }
    }
}

// Draws a dashed rounded outline over the content, inset by half the stroke width.
private fun Modifier.adminDropTargetOutline(
    color: androidx.compose.ui.graphics.Color
) = drawWithContent {
    // Content is drawn first so the outline sits on top of the tile rather than under it.
    drawContent()
    val strokeWidth = 2.dp.toPx()
    // A stroke is centred on its path, so insetting by half the width keeps the whole line inside
    // the bounds; with 2dp at density 2, that is 4px wide and a 2px inset, and the rect shrinks by
    // 4px each way.
    val inset = strokeWidth / 2f
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(size.width - strokeWidth, size.height - strokeWidth),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(12.dp.toPx(), 12.dp.toPx()),
        style = Stroke(
            width = strokeWidth,
            pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(
                floatArrayOf(14f, 10f),
                0f
            )
        )
    )
}
