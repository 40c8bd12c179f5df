/*
 * Shows a Compose form for adding or editing a category, covering its name, parent, appearance and
 * an insert-position dropdown. CategoryFormScreen keeps all form state locally and passes it to
 * categoryFormContent, with one setter callback per field, to fill the Scaffold body. The top bar
 * title depends on whether a category was passed. Saving and deleting go through CategoryViewModel
 * and end by reporting a parent id through onCategorySaved. InsertPositionSelector shows the
 * position in a read-only field that anchors a dropdown built by insertPositionMenuItems, so both
 * places must use the same labels.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.govori.data.CategoryEntity
import com.example.govori.ui.composables.AppearanceValue
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.utils.InsertPosition
import com.example.govori.utils.Strings
import com.example.govori.utils.resolveBackendBackgroundColor
import com.example.govori.utils.resolveBackendTextColor

/**
 * A null category means the add form; a non-null category seeds every field and enables the delete
 * dialog. parentId is used only when the category has no parent of its own.
 */
@Composable
fun CategoryFormScreen(
    model: CategoryViewModel = viewModel(),
    category: CategoryEntity?,
    parentId: Int? = null,
    onCategorySaved: (Int?) -> Unit,
    onBack: () -> Unit
) {
    // Keyed on category, so opening a different category resets the typed name instead of keeping
    // the old one; a null category starts with an empty name.
    var name by remember(category) { mutableStateOf(category?.name ?: "") }
    // Example: editing a category with parentId 5 gives 5 even if parentId is 3; a new category
    // under 3 gives 3; if both are null the result is null, a top-level category.
    var parentIdState by remember(category, parentId) { mutableStateOf(category?.parentId ?: parentId) }
    // Always starts at MIDDLE, since no stored position is read from the category.
    var insertPosition by remember(category) { mutableStateOf(InsertPosition.MIDDLE) }
    // Not keyed, so menu and dialog visibility are kept when the category argument changes.
    var isPositionExpanded by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Missing colours and classes stay null, meaning no override; a missing border width becomes
    // 0.
    var appearance by remember(category) {
        mutableStateOf(
            AppearanceValue(
                bgColor = category?.bgColor,
                bgClass = category?.bgClass,
                textColor = category?.textColor,
                textClass = category?.textClass,
                borderWidth = category?.borderWidth ?: 0
            )
        )
    }
    // Dark mode is inferred from the brightness of the theme's surface colour, not from a system
    // setting, so the preview follows whichever theme is applied.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // The backend colour value or class is resolved for the current mode; when neither yields a
    // colour, the theme's surface and onSurface colours are used, so the preview always has both
    // colours.
    val backgroundColor = resolveBackendBackgroundColor(appearance.bgColor, appearance.bgClass, isDark)
        ?: MaterialTheme.colorScheme.surface
    val textColor = resolveBackendTextColor(appearance.textColor, appearance.textClass, isDark)
        ?: MaterialTheme.colorScheme.onSurface
    // When editing, stores a copy of the category with the form's name, appearance and parent,
    // keeping its other fields unchanged; in both modes it then reports the chosen parent id.
    val onSave = {
        if (category != null) {
            model.updateCategory(
                category.copy(
                    name = name,
                    bgColor = appearance.bgColor,
                    bgClass = appearance.bgClass,
                    textColor = appearance.textColor,
                    textClass = appearance.textClass,
                    borderWidth = appearance.borderWidth,
                    parentId = parentIdState
                )
            )
        }
        onCategorySaved(parentIdState)
    }
    // The body lambda is built by categoryFormContent from the current values; each on…Change
    // callback writes back into this function's state, which recomposes the screen with the new
    // values.
    Scaffold(
        topBar = { GovoriTopBar(title = category.topBarContent(), onBack = onBack) },
        content = categoryFormContent(
            category = category,
            model = model,
            parentIdState = parentIdState,
            name = name,
            isPositionExpanded = isPositionExpanded,
            showDeleteDialog = showDeleteDialog,
            appearance = appearance,
            backgroundColor = backgroundColor,
            textColor = textColor,
            insertPosition = insertPosition,
            onCategorySaved = onCategorySaved,
            onSave = onSave,
            onNameChange = { name = it },
            onParentIdChange = { parentIdState = it },
            onPositionExpandedChange = { isPositionExpanded = it },
            onInsertPositionChange = { insertPosition = it },
            onAppearanceChange = { appearance = it },
            onShowDeleteDialogChange = { showDeleteDialog = it }
        )
    )

    // Requires a category, so the add form never shows the delete dialog even if the flag is set.
    if (showDeleteDialog && category != null) {
        // Confirm closes the dialog before deleting. Once the view model calls back, the
        // category's stored parentId is reported, not an unsaved parent chosen in the form.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    modifier = Modifier.testTag("confirmDeleteCategoryFromFormButton"),
                    onClick = {
                        showDeleteDialog = false
                        model.deleteCategory(category) {
                            onCategorySaved(category.parentId)
                        }
                    }
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("Отмена") }
            },
            title = { Text("Удалить категорию?") },
            text = { Text("Будут удалены все фразы и подкатегории внутри.") }
        )
    }
}
/**
 * Dropdown for choosing an InsertPosition. It holds no state itself; the caller owns both the
 * expanded flag and the selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InsertPositionSelector(
    insertPosition: InsertPosition,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onInsertPositionChange: (InsertPosition) -> Unit,
    modifier: Modifier = Modifier
) {
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        modifier = modifier
    ) {
        // This when is exhaustive over InsertPosition, so a new enum value will not compile until
        // it gets a label here; insertPositionMenuItems must get a matching entry by hand.
        val positionLabel = when (insertPosition) {
            InsertPosition.START -> "В начало"
            InsertPosition.MIDDLE -> "Не важно"
            InsertPosition.END -> "В конец"
        }
        // Read-only and disabled, the field only displays the label; the menuAnchor modifier marks
        // it as the anchor the dropdown opens under.
        OutlinedTextField(
            value = positionLabel,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            enabled = false,
            textStyle = MaterialTheme.typography.labelLarge,
            modifier = Modifier
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .testTag("categoryInsertPositionSelector")
                .heightIn(min = 40.dp)
                .fillMaxWidth(),
            trailingIcon = expanded.insertPositionTrailingIcon(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MaterialTheme.colorScheme.secondary,
                unfocusedTextColor = MaterialTheme.colorScheme.secondary,
                focusedBorderColor = MaterialTheme.colorScheme.outline,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline
            )
        )
        // Dismissing the menu collapses it through onExpandedChange(false); choosing an item only
        // calls onInsertPositionChange.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            content = insertPositionMenuItems(onInsertPositionChange)
        )
    }
}

/** The form's title: new or edit, by whether a category is given. */
@Composable
private fun CategoryEntity?.topBarContent(): String =
    stringResource(if (this == null) Strings.CategoryForm.addTitle else Strings.CategoryForm.editTitle)

/**
 * Captures the expanded flag, so the trailing arrow icon shows whether the menu is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
private fun Boolean.insertPositionTrailingIcon(): @Composable () -> Unit =
    { ExposedDropdownMenuDefaults.TrailingIcon(expanded = this) }

/** One menu item per position, labelled as the selector shows it. */
private fun insertPositionMenuItems(onInsertPositionChange: (InsertPosition) -> Unit): @Composable ColumnScope.() -> Unit = {
    listOf(InsertPosition.START to "В начало", InsertPosition.MIDDLE to "Не важно", InsertPosition.END to "В конец")
        .forEach { (position, label) ->
            DropdownMenuItem(
                text = { Text(label) },
                onClick = { onInsertPositionChange(position) },
                modifier = Modifier.testTag("insertPosition_${position.name}")
            )
        }
}
