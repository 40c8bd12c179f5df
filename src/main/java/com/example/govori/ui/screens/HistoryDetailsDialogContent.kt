/*
 * Supplies the action buttons of a history entry dialog, switching on the caller-owned editing
 * flag. Outside edit mode it offers replaying the stored phrase or entering edit mode. In edit
 * mode a single save button commits the trimmed draft, replays it with the same card ids, then
 * closes the dialog.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.example.govori.R
import com.example.govori.data.CommunicatorHistoryEntity

@Composable
internal fun HistoryDetailsDialogContent(
    entry: CommunicatorHistoryEntity,
    cardIds: List<Int>,
    isEditing: MutableState<Boolean>,
    draft: MutableState<String>,
    onEditPhrase: (CommunicatorHistoryEntity, String) -> Unit,
    onPlayPhrase: (String, List<Int>) -> Unit,
    onDismiss: () -> Unit
) {
    if (isEditing.value) {
        // Trimming once keeps the saved and spoken text identical, and the button stays disabled
        // for whitespace-only drafts such as "  ". Saving runs before playback, and dismissal
        // comes last.
        Button(
            onClick = {
                val normalized = draft.value.trim()
                onEditPhrase(entry, normalized)
                onPlayPhrase(normalized, cardIds)
                onDismiss()
            },
            modifier = Modifier.testTag("historyPhraseSaveButton"),
            enabled = draft.value.trim().isNotEmpty()
        ) {
            Icon(imageVector = Icons.Default.Check, contentDescription = stringResource(R.string.action_save))
        }
    } else {
        Row {
            TextButton(onClick = { onPlayPhrase(entry.text, cardIds) }) {
                Icon(imageVector = Icons.Default.PlayArrow, contentDescription = stringResource(R.string.action_play_again))
            }
            // This only flips the shared flag, which recomposes this content into the save branch.
            TextButton(
                onClick = { isEditing.value = true },
                modifier = Modifier.testTag("historyEditButton_${entry.id}")
            ) {
                Text(stringResource(R.string.settings_edit))
            }
        }
    }
}
