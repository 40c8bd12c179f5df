/*
 * Finds one category by id in the view model's list, and everything on screen derives from that
 * entry. A domain copy is held in state, refreshed by an effect whenever the entry changes, and
 * passed with the preview colours to CategoryDetailScreenContent. The preview colours come from
 * the inherited appearance, resolved for light or dark theme, with theme colours as fallback.
 * Delete needs confirmation, and once the view model's completion callback runs, the screen calls
 * onCloseToMain.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.govori.data.mappers.toDomain
import com.example.govori.domain.model.Category
import com.example.govori.ui.composables.ConfirmationDialog
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.utils.Strings
import com.example.govori.utils.backendBorderStroke
import com.example.govori.utils.resolveBackendBackgroundColor
import com.example.govori.utils.resolveBackendBorderColor
import com.example.govori.utils.resolveBackendTextColor
import com.example.govori.utils.resolveInheritedCategoryAppearance

/**
 * One category: a preview in its inherited colours, edit, delete (with confirmation, then back to
 * where it was opened from) and a button that starts a new card inside it.
 */
@Composable
fun CategoryDetailScreen(
    categoryId: Int,
    onBack: () -> Unit,
    onAddCard: (Int) -> Unit,
    onEdit: (Int) -> Unit,
    onCloseToMain: () -> Unit,
    model: CategoryViewModel = hiltViewModel(),
) {
    val categories by model.categories.collectAsStateWithLifecycle()
    // The entry is null until the list holds this id, and also after it has been deleted. The
    // title is then empty and the add button is hidden.
    val entity = categories.firstOrNull { it.id == categoryId }
    val categoryState = remember { mutableStateOf<Category?>(null) }
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    // The effect is keyed on the entity, so each new version from the list replaces the domain
    // copy.
    LaunchedEffect(entity) { categoryState.value = entity?.toDomain() }

    // The theme counts as dark when the surface luminance is below 0.5; a near-black surface, for
    // example, counts as dark.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // With no entity, inherited is null, so every resolver below gets nulls and the theme
    // fallbacks apply.
    val inherited = entity?.let { resolveInheritedCategoryAppearance(it, categories) }
    val previewBackground = resolveBackendBackgroundColor(inherited?.bgColor, inherited?.bgClass, isDark)
        ?: MaterialTheme.colorScheme.surface
    val previewText = resolveBackendTextColor(inherited?.textColor, inherited?.textClass, isDark)
        ?: MaterialTheme.colorScheme.onSurface
    // The border width comes from the category itself, not the inherited values, and is 0 when the
    // entity is missing. When no stroke results, a 1dp outlineVariant border is used.
    val previewBorder = backendBorderStroke(
        entity?.borderWidth ?: 0,
        resolveBackendBorderColor(inherited?.bgColor, MaterialTheme.colorScheme.outline)
    ) ?: BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)

    Scaffold(
        topBar = {
            GovoriTopBar(title = entity?.name.orEmpty(), onBack = onBack, backTestTag = "categoryDetailBackButton")
        },
        floatingActionButton = {
            if (entity != null) {
                // The new card starts in this category, because the screen's categoryId is passed
                // on.
                FloatingActionButton(
                    onClick = { onAddCard(categoryId) },
                    modifier = Modifier.testTag("categoryDetailAddCardButton")
                ) {
                    Icon(Icons.Filled.Add, contentDescription = stringResource(Strings.Admin.addCardDesc))
                }
            }
        }
    ) { padding ->
        CategoryDetailScreenContent(
            padding = padding,
            categoryState = categoryState,
            previewBackground = previewBackground,
            previewBorder = previewBorder,
            previewText = previewText,
            showDeleteConfirmState = showDeleteConfirmState,
            onEdit = onEdit,
            onBack = onBack
        )
    }

    // The dialog also needs the entity, because that entity is what gets deleted.
    if (showDeleteConfirmState.value && entity != null) {
        // The dialog closes first. onCloseToMain runs only from deleteCategory's completion
        // callback.
        ConfirmationDialog(
            title = stringResource(Strings.Admin.confirmCategoryDeletionTitle),
            message = stringResource(Strings.Admin.confirmCategoryDeletionMessage),
            onConfirm = {
                showDeleteConfirmState.value = false
                model.deleteCategory(entity) { onCloseToMain() }
            },
            onDismiss = { showDeleteConfirmState.value = false }
        )
    }
}
