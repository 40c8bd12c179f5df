/*
 * Renders one option in a single-choice list: a radio indicator, then a title above a smaller note
 * in the variant colour. Selection lives on the whole row through selectable with the radio-button
 * role, so accessibility services announce the row as one radio button. Tests find it by the given
 * tag.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/**
 * One voice provider as a radio row: the whole row selects it, the note explains it.
 */
@Composable
fun ProviderRow(
    title: String,
    note: String,
    selected: Boolean,
    tag: String,
    onSelect: () -> Unit,
) {
    // selectable and testTag come before padding, so the click and tag area also covers the
    // padding around the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .testTag(tag)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick is null so the row is the only click target.
        RadioButton(selected = selected, onClick = null)
        // The spacer keeps a fixed 16 dp gap between the indicator and the text.
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column the width left after the button and spacer, so a long
        // note wraps instead of running past the edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(
                note,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
