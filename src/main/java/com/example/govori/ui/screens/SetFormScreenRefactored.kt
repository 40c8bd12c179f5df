/*
 * Form for a set's name and per-set board options, used both to create a set (id null) and to edit
 * one. It reads the set once through SetsViewModel.getSetById into local state and shows a spinner
 * until that lookup finishes. It writes the result back with saveSetAndWait or updateSetAndWait,
 * and calls onSetSaved only when that suspend call returns without throwing. The two tri-state
 * options use null to mean the group's setting, and their group rows label the inherited value
 * read from PrefsManager. Deletion goes through a confirmation dialog and deleteSetAndWait, and
 * follows the same rule of leaving only on success.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import com.example.govori.domain.model.Set
import com.example.govori.presentation.viewmodel.SetsViewModel
import com.example.govori.ui.composables.DeleteSetConfirmationDialog
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.Strings

/**
 * Creates a set (id null) or edits one: its name and its own board settings, each of which may
 * follow the group's setting. An existing set can also be deleted (to the trash).
 */
@Composable
fun SetFormScreenRefactored(
    id: Int?,
    prefsManager: PrefsManager,
    onSetSaved: () -> Unit,
    onBack: () -> Unit,
) {
    // The view model comes from Hilt; error and isLoading below are read from it rather than held
    // locally.
    val setsViewModel: SetsViewModel = hiltViewModel()
    val error by setsViewModel.error.collectAsStateWithLifecycle()
    val isLoading by setsViewModel.isLoading.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // Stays null for a new set, and also when the lookup finds nothing; in edit mode that keeps
    // Save disabled through canSave.
    var existing by remember { mutableStateOf<Set?>(null) }
    // A new set starts loaded, while an edit waits for the lookup in the LaunchedEffect.
    var loaded by remember { mutableStateOf(id == null) }
    var name by remember { mutableStateOf("") }
    // A new set starts with categories shown and swipes on; an edit overwrites both from the
    // stored set.
    var showCategoriesOnMain by remember { mutableStateOf(true) }
    var enableSwipes by remember { mutableStateOf(true) }
    // null follows the group's setting.
    var showDisabledCards by remember { mutableStateOf<Boolean?>(null) }
    // Kept as a raw string: null follows the group, and the buttons below store "play_audio" or
    // "add_to_selected".
    var clickBehavior by remember { mutableStateOf<String?>(null) }
    // Set by the delete button; the dialog below renders only while this is true.
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Keyed on id; the form fields are overwritten only when a set is found.
    LaunchedEffect(id) {
        if (id != null) {
            // getSetById suspends. When it returns null, the fields keep their defaults and Save
            // stays disabled because existing remains null.
            setsViewModel.getSetById(id)?.let { set ->
                existing = set
                name = set.name
                showCategoriesOnMain = set.showCategoriesOnMainScreen
                enableSwipes = set.enableSwipesOnMain
                showDisabledCards = set.showDisabledCards
                clickBehavior = set.clickCardBehavior
            }
            // Set whether or not the set was found, so a missing set ends the spinner and shows
            // the form with Save disabled.
            loaded = true
        }
    }

    // Group values are read on each recomposition only to label the group options; the set itself
    // keeps null, not these values.
    val groupShowDisabled = prefsManager.showDisabledCards
    val groupClickBehavior = prefsManager.cardClickBehavior
    // Saving needs four things: the lookup has finished, the name is not blank, no view-model
    // operation is running, and in edit mode the set was found. For example, id 7 with no matching
    // set leaves existing null, so canSave is false.
    val canSave = loaded && name.isNotBlank() && !isLoading && (id == null || existing != null)

    Scaffold(
        topBar = {
            GovoriTopBar(
                title = stringResource(if (id == null) Strings.SetForm.addTitle else Strings.SetForm.editTitle),
                onBack = onBack,
                backTestTag = "setFormBackButton"
            )
        }
    ) { padding ->
        if (!loaded) {
            // Shown until the edit lookup completes; the early return below skips the whole form.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        // verticalScroll sits between the two paddings, so the Scaffold padding stays fixed while
        // the inner 16 dp padding scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The name is kept exactly as typed; it is trimmed only when saved.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(Strings.SetForm.nameHint)) },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("setFormName")
            )
            // Both switches below write their local state directly and never take a group value.
            SettingSwitch(
                title = stringResource(Strings.Settings.showCategories),
                checked = showCategoriesOnMain,
                enabled = true,
                tag = "setFormShowCategories",
                onChange = { showCategoriesOnMain = it }
            )
            SettingSwitch(
                title = "Свайпы на главном экране",
                checked = enableSwipes,
                enabled = true,
                tag = "setFormEnableSwipes",
                onChange = { enableSwipes = it }
            )

            // Three mutually exclusive rows map onto showDisabledCards: the group row to null,
            // then true, then false.
            Text("Недоступные карточки", style = MaterialTheme.typography.titleMedium)
            // The group row labels the current group value; for example, a group value of true
            // shows that disabled cards are displayed.
            ModeOption(
                text = "Как в группе (" + (if (groupShowDisabled) "показывать" else "скрывать") + ")",
                selected = showDisabledCards == null,
                enabled = true,
                tag = "setFormShowDisabledGroup"
            ) { showDisabledCards = null }
            ModeOption(
                text = "Показывать",
                selected = showDisabledCards == true,
                enabled = true,
                tag = "setFormShowDisabledOn"
            ) { showDisabledCards = true }
            ModeOption(
                text = "Скрывать",
                selected = showDisabledCards == false,
                enabled = true,
                tag = "setFormShowDisabledOff"
            ) { showDisabledCards = false }

            Text(stringResource(Strings.Settings.cardClickBehavior), style = MaterialTheme.typography.titleMedium)
            // Any group behaviour other than ADD_TO_SELECTED is labelled as playing audio.
            val groupClickLabel = stringResource(
                if (groupClickBehavior == CardClickBehavior.ADD_TO_SELECTED) Strings.Settings.addToSelected
                else Strings.Settings.playAudioText
            )
            ModeOption(
                text = "Как в группе ($groupClickLabel)",
                selected = clickBehavior == null,
                enabled = true,
                tag = "setFormClickGroup"
            ) { clickBehavior = null }
            // Selected only for an explicit override, so null never marks this row even when the
            // group's behaviour is the same. The stored string is resolved through
            // resolveSetCardClickBehavior with the group value as the second argument.
            ModeOption(
                text = stringResource(Strings.Settings.playAudioText),
                selected = clickBehavior != null &&
                    resolveSetCardClickBehavior(clickBehavior, groupClickBehavior) == CardClickBehavior.PLAY_AUDIO,
                enabled = true,
                tag = "setFormClickPlayAudio"
            ) { clickBehavior = "play_audio" }
            // Same rule as the row above, matched against ADD_TO_SELECTED.
            ModeOption(
                text = stringResource(Strings.Settings.addToSelected),
                selected = clickBehavior != null &&
                    resolveSetCardClickBehavior(clickBehavior, groupClickBehavior) == CardClickBehavior.ADD_TO_SELECTED,
                enabled = true,
                tag = "setFormClickAddToSelected"
            ) { clickBehavior = "add_to_selected" }

            // The error comes from the view model, so a failed save or delete shows here while the
            // form stays open.
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("setFormError")
                )
            }

            Button(
                onClick = {
                    scope.launch {
                        // runCatching turns any exception thrown by the suspend call into a
                        // failure, so onSetSaved is skipped.
                        val saved = runCatching {
                            val base = existing
                            // Creating builds a fresh Set from the form fields, while editing
                            // copies existing so that fields the form does not show keep their
                            // stored values.
                            if (base == null) {
                                // The ...AndWait calls suspend, so the check below runs only after
                                // they return or throw.
                                setsViewModel.saveSetAndWait(
                                    Set(
                                        name = name.trim(),
                                        showCategoriesOnMainScreen = showCategoriesOnMain,
                                        showDisabledCards = showDisabledCards,
                                        enableSwipesOnMain = enableSwipes,
                                        clickCardBehavior = clickBehavior
                                    )
                                )
                            } else {
                                setsViewModel.updateSetAndWait(
                                    base.copy(
                                        name = name.trim(),
                                        showCategoriesOnMainScreen = showCategoriesOnMain,
                                        showDisabledCards = showDisabledCards,
                                        enableSwipesOnMain = enableSwipes,
                                        clickCardBehavior = clickBehavior
                                    )
                                )
                            }
                        }.isSuccess
                        // A failure stays on the form with the view model's error shown.
                        if (saved) onSetSaved()
                    }
                },
                enabled = canSave,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("setFormSave")
            ) {
                Text(stringResource(Strings.Actions.save))
            }
            // Deletion is offered only for a set that was actually loaded.
            existing?.let { set ->
                OutlinedButton(
                    onClick = { showDeleteDialog = true },
                    enabled = !isLoading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("setFormDelete")
                ) {
                    // The label uses the error colour to set deletion apart from saving.
                    Text(stringResource(Strings.Actions.delete), color = MaterialTheme.colorScheme.error)
                }
                if (showDeleteDialog) {
                    // The dialog names the stored set name, not the name being edited in the
                    // field.
                    DeleteSetConfirmationDialog(
                        setName = set.name,
                        onConfirm = {
                            showDeleteDialog = false
                            scope.launch {
                                // The dialog closes first. Deletion then runs in the screen's
                                // scope and leaves through onSetSaved only on success; otherwise
                                // the view model's error shows on the form.
                                if (runCatching { setsViewModel.deleteSetAndWait(set.id) }.isSuccess) onSetSaved()
                            }
                        },
                        onDismiss = { showDeleteDialog = false }
                    )
                }
            }
        }
    }
}
