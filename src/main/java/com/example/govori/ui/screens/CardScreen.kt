/*
 * Shows one card with a live preview that already applies unsaved appearance edits. The appearance
 * draft is keyed on the saved values, so when the caller saves and passes in the updated card, the
 * draft resets and save becomes disabled again. Set membership is a local set of ids seeded from
 * the sets holding the card. Each tick changes that set and at once sends the whole list to the
 * view model, with no separate save. The remaining actions only call the caller's callbacks.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.example.govori.data.CategoryEntity
import com.example.govori.data.SetEntity
import com.example.govori.domain.model.Card
import com.example.govori.ui.composables.AppearanceEditor
import com.example.govori.ui.composables.AppearanceValue
import com.example.govori.ui.composables.AudioCard
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.ui.viewmodels.SetViewModel
import com.example.govori.utils.Strings
import com.example.govori.utils.buildTreePathLabel

/**
 * One card: its preview as the board draws it, its category and event, the actions (edit, crop,
 * event, Jettons), its appearance and the sets it belongs to.
 *
 * [setEntities] are the sets holding the card, [setEntitiesDb] all sets; ticking a set links or
 * unlinks the card through [SetViewModel.updateCardSets].
 */
@Composable
fun CardScreen(
    card: Card,
    categories: List<CategoryEntity>,
    setEntities: List<SetEntity>,
    setEntitiesDb: List<SetEntity>,
    setViewModel: SetViewModel,
    onBack: () -> Unit,
    onEdit: (Int) -> Unit,
    onEvents: () -> Unit,
    onJettons: () -> Unit,
    onCrop: () -> Unit,
    onAppearance: (AppearanceValue) -> Unit,
    cardWidthDp: Float,
) {
    // The snapshot of the stored appearance serves both as the remember key and as the baseline
    // for enabling save.
    val saved = AppearanceValue(card.bgColor, card.bgClass, card.textColor, card.textClass, card.borderWidth)
    var appearance by remember(saved) { mutableStateOf(saved) }
    // The ids are re-seeded whenever the caller passes a new setEntities list. In between, local
    // ticks are the source of truth.
    var memberIds by remember(setEntities) { mutableStateOf(setEntities.map { it.id }.toSet()) }
    Scaffold(
        topBar = { GovoriTopBar(title = card.name, onBack = onBack, backTestTag = "cardViewBackButton") }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The preview is a copy of the card carrying the draft appearance. Its onClick does
            // nothing and isSelected is false, so it only displays.
            AudioCard(
                audio = card.copy(
                    bgColor = appearance.bgColor,
                    bgClass = appearance.bgClass,
                    textColor = appearance.textColor,
                    textClass = appearance.textClass,
                    borderWidth = appearance.borderWidth
                ),
                cardWidth = cardWidthDp.dp,
                categories = categories,
                onClick = {},
                isSelected = false,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            // The category line shows the tree path from buildTreePathLabel, and an empty result
            // falls back to the "no category" text.
            Text(
                "${stringResource(Strings.CardForm.categoryLabel)}: " +
                    buildTreePathLabel(categories, card.categoryId, { it.id }, { it.parentId }, { it.name })
                        .ifEmpty { stringResource(Strings.CardForm.noCategory) },
                style = MaterialTheme.typography.bodyLarge
            )
            // A null or blank event link is shown as "нет".
            Text("Событие: ${card.eventLink?.takeIf { it.isNotBlank() } ?: "нет"}", style = MaterialTheme.typography.bodyLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onEdit(card.id) }, modifier = Modifier.testTag("cardViewEditButton")) { Text("Редактировать") }
                // Crop is enabled only when the card has an image path.
                OutlinedButton(
                    onClick = onCrop,
                    enabled = card.imagePath != null,
                    modifier = Modifier.testTag("cardViewCropButton")
                ) { Text(stringResource(Strings.CardForm.cropDesc)) }
                OutlinedButton(onClick = onEvents, modifier = Modifier.testTag("cardViewEventsButton")) { Text("Событие") }
                OutlinedButton(onClick = onJettons, modifier = Modifier.testTag("cardViewJettonsButton")) { Text("Жетоны") }
            }
            HorizontalDivider()
            AppearanceEditor(appearance = appearance, onAppearanceChange = { appearance = it })
            // Save passes the draft to onAppearance and is enabled only while the draft differs
            // from the saved values.
            Button(
                onClick = { onAppearance(appearance) },
                enabled = appearance != saved,
                modifier = Modifier.fillMaxWidth().testTag("cardViewSaveAppearanceButton")
            ) { Text(stringResource(Strings.Actions.save)) }
            // The whole sets section is hidden when no sets exist.
            if (setEntitiesDb.isNotEmpty()) {
                HorizontalDivider()
                Text("Наборы", style = MaterialTheme.typography.titleSmall)
                setEntitiesDb.forEach { set ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The new id set is computed first and then sent in full. For example, a
                        // card in sets {1, 3} that gets 2 ticked sends [1, 3, 2]; unticking 1
                        // afterwards sends [3, 2].
                        Checkbox(
                            checked = set.id in memberIds,
                            onCheckedChange = { checked ->
                                memberIds = if (checked) memberIds + set.id else memberIds - set.id
                                setViewModel.updateCardSets(card.id, memberIds.toList())
                            },
                            modifier = Modifier.testTag("cardViewSet_${set.id}")
                        )
                        Text(set.name)
                    }
                }
            }
        }
    }
}
