/*
 * Builds the body of the category form as a lambda that a Scaffold can call with its padding. All
 * form state is hoisted: the caller passes in the name, parent, position, appearance and dialog
 * flags along with their change callbacks, and computes the preview colours. The body reads the
 * category list from the view model itself, both to fill the parent picker and to work out which
 * parents are forbidden. A null category means create: the body shows the insert position and
 * saves through the view model. Otherwise it shows the appearance editor and a delete button, and
 * saves through onSave.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.govori.data.CategoryEntity
import com.example.govori.ui.composables.AppearanceEditor
import com.example.govori.ui.composables.AppearanceValue
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.utils.InsertPosition
import com.example.govori.utils.Strings
import com.example.govori.utils.getDescendantIds

/**
 * Body of [CategoryFormScreen]: preview, name, parent, then the insert position for a new category
 * or the appearance for an existing one, and save (and delete when editing).
 *
 * Save creates a new category through [CategoryViewModel.addCategory] and reports its parent;
 * an existing one goes through [onSave], which writes it back.
 */
internal fun categoryFormContent(
    category: CategoryEntity?,
    model: CategoryViewModel,
    parentIdState: Int?,
    name: String,
    isPositionExpanded: Boolean,
    showDeleteDialog: Boolean,
    appearance: AppearanceValue,
    backgroundColor: Color,
    textColor: Color,
    insertPosition: InsertPosition,
    onCategorySaved: (Int?) -> Unit,
    onSave: () -> Unit,
    onNameChange: (String) -> Unit,
    onParentIdChange: (Int?) -> Unit,
    onPositionExpandedChange: (Boolean) -> Unit,
    onInsertPositionChange: (InsertPosition) -> Unit,
    onAppearanceChange: (AppearanceValue) -> Unit,
    onShowDeleteDialogChange: (Boolean) -> Unit,
): @Composable (PaddingValues) -> Unit = { padding ->
    val categories by model.categories.collectAsStateWithLifecycle()
    // A category can't become its own parent or sit under one of its descendants.
    val excludedIds = remember(categories, category?.id) {
        // The excluded set is whatever getDescendantIds returns plus the category's own id. For
        // example, if it returns {5, 9} for category 2, the picker hides 2, 5 and 9. A new
        // category excludes nothing.
        category?.let { getDescendantIds(categories, it.id, { c -> c.id }, { c -> c.parentId }, { c -> c.sortOrder }) + it.id }
            ?: emptySet()
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The preview card uses the background colour the caller resolved.
        Card(
            modifier = Modifier.fillMaxWidth().height(72.dp).testTag("categoryFormPreview"),
            colors = CardDefaults.cardColors(containerColor = backgroundColor)
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A blank name shows a placeholder in the preview only; the name field itself
                // stays empty.
                Text(text = name.ifBlank { stringResource(Strings.Category.placeholder) }, color = textColor)
            }
        }
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            label = { Text(stringResource(Strings.CategoryForm.nameHint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("categoryNameField")
        )
        // parentIdState null stands for the top level.
        CategoryPicker(
            label = "Родительская категория",
            noneLabel = "Верхний уровень",
            categories = categories,
            selectedId = parentIdState,
            onSelect = onParentIdChange,
            excludedIds = excludedIds,
            testTag = "categoryParentSelector",
            modifier = Modifier.fillMaxWidth()
        )
        // Only a new category gets an insert position; an existing one gets the appearance editor
        // instead.
        if (category == null) {
            Text("Позиция", style = MaterialTheme.typography.titleSmall)
            // Choosing a position also closes the menu through the caller's callback.
            InsertPositionSelector(
                insertPosition = insertPosition,
                expanded = isPositionExpanded,
                onExpandedChange = onPositionExpandedChange,
                onInsertPositionChange = {
                    onInsertPositionChange(it)
                    onPositionExpandedChange(false)
                },
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            AppearanceEditor(appearance = appearance, onAppearanceChange = onAppearanceChange)
        }
        Button(
            onClick = {
                if (category == null) {
                    // The current name, parent and position are passed to the view model as they
                    // are.
                    model.addCategory(name, parentIdState, insertPosition)
                    // The caller learns the parent id, not the id of the new category.
                    onCategorySaved(parentIdState)
                } else {
                    // For an existing category the caller's onSave does the write, using the state
                    // it holds.
                    onSave()
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("saveCategoryButton")
        ) { Text(stringResource(Strings.Actions.save)) }
        if (category != null) {
            // This button only asks the caller to show the delete dialog, and it is disabled while
            // that dialog is showing.
            OutlinedButton(
                onClick = { onShowDeleteDialogChange(true) },
                enabled = !showDeleteDialog,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth().testTag("deleteCategoryFromFormButton")
            ) { Text(stringResource(Strings.Actions.delete)) }
        }
    }
}
