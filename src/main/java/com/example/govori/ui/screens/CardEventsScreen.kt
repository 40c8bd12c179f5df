/*
 * Lets the user set or clear the link a card fires when tapped. The screen holds only a local
 * draft seeded from the stored link, and the option rows and the text field both write to that one
 * draft. Choosing an option therefore replaces typed text, and typing a known value lights its
 * row. Nothing reaches the caller until save, which passes the trimmed draft and then leaves;
 * going back discards the draft.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.utils.Strings

/** The events a tap on a card can trigger, as [resolvePrimaryCardAction] reads the card's link. */
private val cardEventOptions = listOf(
    "" to "Без события",
    "play_immediately" to "Сразу произнести",
    "jettons" to "Произнести и открыть жетоны",
)

/**
 * The card's event link: pick one of the known events or type another link; saving a blank one
 * removes it.
 */
@Composable
fun CardEventsScreen(
    cardId: Int,
    eventUrl: String?,
    onSaveEventUrl: (String?) -> Unit,
    onBack: () -> Unit,
) {
    // Re-seeded when the stored link arrives or changes.
    var draft by remember(cardId, eventUrl) { mutableStateOf(eventUrl.orEmpty()) }
    Scaffold(
        topBar = { GovoriTopBar(title = "Событие карточки", onBack = onBack, backTestTag = "cardEventsBackButton") }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A row is selected when the trimmed draft equals its value. The first value is empty,
            // so a blank or whitespace-only draft selects the "no event" row. The test tag turns
            // the empty value into "none", giving tags such as cardEvent_none and
            // cardEvent_jettons.
            cardEventOptions.forEach { (value, label) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = draft.trim() == value, onClick = { draft = value })
                        .testTag("cardEvent_${value.ifEmpty { "none" }}"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // onClick is null because the Row's selectable already handles the tap, so the
                    // whole row is one click target and the button only shows the state.
                    RadioButton(selected = draft.trim() == value, onClick = null)
                    // The label is the human text; only the paired value is written to the draft.
                    Text(label, modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyLarge)
                }
            }
            // Any link that is not in the list leaves every row unselected but is still saved as
            // typed, after trimming.
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                label = { Text("Ссылка события") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("cardEventUrlField")
            )
            // Save runs before onBack so the caller has the value before the screen is left. For
            // example, " jettons " is saved as "jettons", and "   " is saved as null.
            Button(
                onClick = {
                    onSaveEventUrl(draft.trim().ifBlank { null })
                    onBack()
                },
                modifier = Modifier.fillMaxWidth().testTag("saveCardEventUrlButton")
            ) { Text(stringResource(Strings.Actions.save)) }
        }
    }
}
