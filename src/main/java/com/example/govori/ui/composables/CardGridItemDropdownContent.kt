/*
 * Builds the entries of a card's dropdown menu inside a column. Edit, view and delete always
 * appear, while the move, availability and set-membership entries appear only when their callbacks
 * or flags allow. Every entry first sets the shared showMenu state to false, closing the menu, and
 * then runs its callback, so the caller owns both the open state and the actions.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.govori.R

/**
 * A null onMoveUp, onMoveDown, onRemoveFromSet or onAddToActiveSet hides the matching entry, so
 * these parameters also act as visibility switches.
 */
@Composable
internal fun ColumnScope.CardGridItemDropdownContent(
    onEdit: () -> Unit,
    onView: () -> Unit,
    onDelete: () -> Unit,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
    showUnavailableCardsInActiveSet: Boolean,
    hasActiveSet: Boolean,
    showGlobalAvailabilityControls: Boolean,
    onToggleAvailability: () -> Unit,
    onRemoveFromSet: (() -> Unit)?,
    onAddToActiveSet: (() -> Unit)?,
    showMenu: MutableState<Boolean>,
    isUnavailable: Boolean
) {
    DropdownMenuItem(
        text = { Text(stringResource(R.string.edit)) },
        onClick = {
            showMenu.value = false
            onEdit()
        }
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.view)) },
        onClick = {
            showMenu.value = false
            onView()
        }
    )
    DropdownMenuItem(
        text = { Text(stringResource(R.string.delete)) },
        onClick = {
            showMenu.value = false
            onDelete()
        }
    )
    if (onMoveUp != null) {
        DropdownMenuItem(
            text = { Text("Move up") },
            onClick = {
                showMenu.value = false
                onMoveUp()
            }
        )
    }
    if (onMoveDown != null) {
        DropdownMenuItem(
            text = { Text("Move down") },
            onClick = {
                showMenu.value = false
                onMoveDown()
            }
        )
    }
    // The toggle appears if global controls are on, or if unavailable cards are shown and an
    // active set exists. For example, showUnavailableCardsInActiveSet true with hasActiveSet false
    // and global controls off hides it.
    val showAvailabilityToggle = (showUnavailableCardsInActiveSet && hasActiveSet) ||
        showGlobalAvailabilityControls
    if (showAvailabilityToggle) {
        DropdownMenuItem(
            text = { Text(if (isUnavailable) "Make available" else "Make unavailable") },
            onClick = {
                showMenu.value = false
                onToggleAvailability()
            }
        )
    }

    // Set entries need both an active set and a non-null callback, so with no active set neither
    // appears even when both callbacks are given.
    if (hasActiveSet) {
        if (onRemoveFromSet != null) {
            DropdownMenuItem(
                text = { Text("Remove from current set") },
                onClick = {
                    showMenu.value = false
                    onRemoveFromSet()
                }
            )
        }
        if (onAddToActiveSet != null) {
            DropdownMenuItem(
                text = { Text("Add to current set") },
                onClick = {
                    showMenu.value = false
                    onAddToActiveSet()
                }
            )
        }
    }
}
