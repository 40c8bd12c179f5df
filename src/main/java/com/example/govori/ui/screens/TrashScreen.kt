/*
 * Renders three caller-supplied lists of cards, categories and sets as one scrolling screen, each
 * row offering restore and permanent-delete actions. The screen changes no data itself: every
 * action is passed up to a callback by item id. Restore fires at once, while permanent delete
 * first records the row in local state, which opens a confirmation dialog that then calls the
 * delete callback matching the item's type. Sections with no items are left out, and an
 * empty-state message replaces the list only when all three lists are empty. Stable test tags are
 * built from fixed strings and item ids.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.govori.domain.model.Card
import com.example.govori.domain.model.Category
import com.example.govori.domain.model.Set
import com.example.govori.ui.composables.GovoriTopBar

/**
 * Stateless apart from the pending-delete selection: the caller owns the lists and must pass new
 * ones after a restore or delete for the rows to change.
 */
@Composable
fun TrashScreen(
    cards: List<Card>,
    categories: List<Category>,
    sets: List<Set>,
    onRestoreCard: (Int) -> Unit,
    onHardDeleteCard: (Int) -> Unit,
    onRestoreCategory: (Int) -> Unit,
    onHardDeleteCategory: (Int) -> Unit,
    onRestoreSet: (Int) -> Unit,
    onHardDeleteSet: (Int) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Item awaiting confirmation before permanent deletion
    var pendingHardDelete by remember {
        // Held with remember, so it lasts only while this composable stays in the composition;
        // null means no confirmation dialog is shown.
        mutableStateOf<PendingHardDelete?>(null)
    }

    // Shown whenever a row has set a pending item. Dismissing by the cancel button or
    // onDismissRequest only clears the state and calls no callback.
    pendingHardDelete?.let { pending ->
        AlertDialog(
            onDismissRequest = { pendingHardDelete = null },
            title = { Text("Удалить навсегда?") },
            text = {
                Text("Элемент \"" + pending.name + "\" будет удален без возможности восстановления.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        when (pending.type) {
                            // Ids are only unique within one kind of item, so the stored type, not
                            // the id, picks which delete callback runs. The state is cleared after
                            // the callback so the dialog closes.
                            TrashItemType.CARD -> onHardDeleteCard(pending.id)
                            TrashItemType.CATEGORY -> onHardDeleteCategory(pending.id)
                            TrashItemType.SET -> onHardDeleteSet(pending.id)
                        }
                        pendingHardDelete = null
                    },
                    modifier = Modifier.testTag("confirmHardDeleteButton")
                ) {
                    Text("Удалить навсегда")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingHardDelete = null },
                    modifier = Modifier.testTag("dismissHardDeleteButton")
                ) {
                    Text("Отмена")
                }
            }
        )
    }

    // The top bar's back action is passed straight to onBack and does not touch the pending dialog
    // state.
    Scaffold(
        modifier = modifier,
        topBar = {
            GovoriTopBar(
                title = "Корзина",
                onBack = onBack,
                backTestTag = "trashBackButton"
            )
        }
    ) { padding ->
        if (cards.isEmpty() && categories.isEmpty() && sets.isEmpty()) {
            // The empty state needs all three lists empty. If any one has items, the list branch
            // shows only the non-empty sections.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Корзина пуста",
                    modifier = Modifier.testTag("trashEmptyState"),
                    style = MaterialTheme.typography.titleMedium
                )
            }
        } else {
            // Scaffold padding is applied before the test tag, so the tagged node excludes the top
            // bar area.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .testTag("trashList"),
                contentPadding = PaddingValues(vertical = 8.dp)
            ) {
                if (cards.isNotEmpty()) {
                    // Each header has its own fixed key so it cannot collide with the prefixed
                    // item keys below.
                    item(key = "cards-header") {
                        TrashSectionHeader("Карточки", "trashCardsHeader")
                    }

                    // Keys get a per-type prefix because a card and a set can share an id. For
                    // example, card 5 and set 5 become "card-5" and "set-5". Duplicate keys would
                    // make LazyColumn throw. Two cards with the same id would still clash.
                    items(
                        items = cards,
                        key = { card -> "card-" + card.id }
                    ) { card ->
                        TrashRow(
                            itemTag = "trashCard_" + card.id,
                            title = card.name,
                            subtitle = "ID " + card.id,
                            onRestore = { onRestoreCard(card.id) },
                            onHardDelete = {
                                pendingHardDelete = PendingHardDelete(
                                    type = TrashItemType.CARD,
                                    id = card.id,
                                    name = card.name
                                )
                            }
                        )
                    }
                }

                // Same layout as the card section, with its own key prefix, tag prefix and
                // callbacks, so categories never reuse card keys.
                if (categories.isNotEmpty()) {
                    item(key = "categories-header") {
                        TrashSectionHeader("Категории", "trashCategoriesHeader")
                    }

                    items(
                        items = categories,
                        key = { category -> "category-" + category.id }
                    ) { category ->
                        TrashRow(
                            itemTag = "trashCategory_" + category.id,
                            title = category.name,
                            subtitle = "ID " + category.id,
                            onRestore = { onRestoreCategory(category.id) },
                            onHardDelete = {
                                pendingHardDelete = PendingHardDelete(
                                    type = TrashItemType.CATEGORY,
                                    id = category.id,
                                    name = category.name
                                )
                            }
                        )
                    }
                }

                // Last section, built the same way. Its rows set the SET type, so confirming a
                // delete reaches onHardDeleteSet.
                if (sets.isNotEmpty()) {
                    item(key = "sets-header") {
                        TrashSectionHeader("Наборы", "trashSetsHeader")
                    }

                    items(
                        items = sets,
                        key = { set -> "set-" + set.id }
                    ) { set ->
                        TrashRow(
                            itemTag = "trashSet_" + set.id,
                            title = set.name,
                            subtitle = "ID " + set.id,
                            onRestore = { onRestoreSet(set.id) },
                            onHardDelete = {
                                pendingHardDelete = PendingHardDelete(
                                    type = TrashItemType.SET,
                                    id = set.id,
                                    name = set.name
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Coloured section label. The tag lets tests check that a section appears only when its list has
 * items.
 */
@Composable
private fun TrashSectionHeader(text: String, tag: String) {
    Text(
        text = text,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag(tag),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * One trash entry followed by a divider. It takes plain lambdas, so it does not know the item's
 * type. The caller decides what restore and delete mean.
 */
@Composable
private fun TrashRow(
    itemTag: String,
    title: String,
    subtitle: String,
    onRestore: () -> Unit,
    onHardDelete: () -> Unit
) {
    // The title is cut to one line with an ellipsis so long names don't push the trailing buttons
    // out. The subtitle shows the raw id.
    ListItem(
        modifier = Modifier.testTag(itemTag),
        headlineContent = {
            Text(
                text = title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        supportingContent = {
            Text(subtitle)
        },
        trailingContent = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Restore calls the caller's lambda at once, with no confirmation step.
                OutlinedButton(
                    onClick = onRestore,
                    modifier = Modifier.testTag(itemTag + "_restore")
                ) {
                    Text("Восстановить")
                }

                // This button only asks for deletion: the lambda from TrashScreen sets the pending
                // item, and the real delete happens after the dialog is confirmed.
                IconButton(
                    onClick = onHardDelete,
                    modifier = Modifier.testTag(itemTag + "_hardDelete")
                ) {
                    // Uses a drawable from the Android platform, so no app resource is needed. The
                    // content description matches the dialog's confirm label.
                    Icon(
                        painter = painterResource(android.R.drawable.ic_menu_delete),
                        contentDescription = "Удалить навсегда"
                    )
                }
            }
        }
    )

    // Emitted after each ListItem, so the last row in every section also gets a divider before the
    // next header.
    HorizontalDivider(Modifier.fillMaxWidth())
}
