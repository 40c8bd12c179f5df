/*
 * Builds the category detail screen as a centred column that scrolls vertically. It holds a
 * fixed-size preview card drawn with colours and a border passed in by the caller, a card showing
 * the category description, and edit, delete and back buttons. The caller owns both MutableState
 * holders. The screen only reads the category and only sets the delete-confirmation flag, drawing
 * no dialog itself. Edit and delete stay disabled while the category state is null.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.govori.domain.model.Category

@Composable
internal fun CategoryDetailScreenContent(
    padding: PaddingValues,
    categoryState: MutableState<Category?>,
    previewBackground: Color,
    previewBorder: BorderStroke,
    previewText: Color,
    showDeleteConfirmState: MutableState<Boolean>,
    onEdit: (categoryId: Int) -> Unit,
    onBack: () -> Unit
) {
    // The caller's padding is applied before the 16 dp inner padding, and verticalScroll comes
    // last, so the scrolling area sits inside both paddings.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The 200 dp square shows only the sample text in the preview colours, so it renders the
        // same whether or not a category is loaded. Its test tag lets UI tests find it.
        Card(
            modifier = Modifier.size(200.dp).testTag("categoryDetailPreview"),
            colors = CardDefaults.cardColors(containerColor = previewBackground),
            border = previewBorder,
            content = { CategoryDetailPreviewBody(previewText) }
        )

        Card(
            modifier = Modifier
                .fillMaxWidth(),
            content = { CategoryDetailPreviewFooter(categoryState) }
        )

        // The click reads the state when tapped rather than at composition, so a category cleared
        // in between makes the tap do nothing.
        Button(
            onClick = {
                categoryState.value?.id?.let { onEdit(it) }
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("editCategoryButton"),
            enabled = categoryState.value != null,
            content = { Text("Редактировать") }
        )

        OutlinedButton(
            onClick = { showDeleteConfirmState.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("deleteCategoryButton"),
            enabled = categoryState.value != null,
            content = { Text("Удалить") }
        )

        // Back is never disabled, so the user can leave even while no category is held.
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Назад") }
        )
    }
}

/**
 * Centres a fixed sample string over the whole card, using only the previewText colour.
 */
@Composable
private fun CategoryDetailPreviewBody(previewText: Color) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(text = "Test text", color = previewText)
    }
}

@Composable
private fun CategoryDetailPreviewFooter(categoryState: MutableState<Category?>) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .height(80.dp),
        contentAlignment = Alignment.Center
    ) {
        // A null category and a null description both show the same placeholder, so the footer
        // cannot tell these cases apart.
        Text(
            text = categoryState.value?.description ?: "Без стоп-листа"
        )
    }
}
