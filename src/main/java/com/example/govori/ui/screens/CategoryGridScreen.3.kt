package com.example.govori.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.example.govori.data.CategoryEntity
import com.example.govori.utils.Strings
import com.example.govori.utils.backendBorderStroke
import com.example.govori.utils.resolveBackendBackgroundColor
import com.example.govori.utils.resolveBackendBorderColor
import com.example.govori.utils.resolveBackendTextColor
import com.example.govori.utils.resolveInheritedCategoryAppearance
import kotlin.collections.getOrNull

// Draws one category tile of the grid: its colours, border, clickable card,
// and either the empty label or a 2x2 thumbnail layout.
@Composable
private fun CategoryGridItem(
    category: CategoryEntity,
    allCategories: List<CategoryEntity>,
    cards: List<CategoryPreviewCard>,
    isUnavailable: Boolean,
    itemWidth: Dp,
    onSelect: () -> Unit,
    onOpenOptions: () -> Unit,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.Center,
    cardModifier: Modifier = Modifier
) {
    // Keys cover only the fields the inherited appearance reads from this category plus the whole
    // list, so edits to other fields such as the name or border width do not redo the parent
    // lookup.
    val inherited = remember(
        category.id,
        category.parentId,
        category.bgColor,
        category.bgClass,
        category.textColor,
        category.textClass,
        allCategories
    ) {
        resolveInheritedCategoryAppearance(category, allCategories)
    }
    // Dark mode is taken from the theme surface rather than the system setting, so a forced light
    // or dark theme still picks matching backend colours; luminance below one half counts as dark.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // Keyed on isDark so a theme switch re-resolves the colour classes; a null result falls back
    // to the theme surface on the card.
    val background = remember(inherited, isDark) {
        resolveBackendBackgroundColor(inherited.bgColor, inherited.bgClass, isDark)
    }
    val categoryTextColor = remember(inherited, isDark) {
        resolveBackendTextColor(inherited.textColor, inherited.textClass, isDark)
    }
    // The border colour is derived from the inherited background, not the text colour, while its
    // width comes from this category alone and is never inherited.
    val border = backendBorderStroke(
        category.borderWidth,
        resolveBackendBorderColor(inherited.bgColor, MaterialTheme.colorScheme.outline)
    )

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = contentAlignment
    ) {
        // The test tag embeds the category id, so UI tests can address a tile directly; long press
        // opens options instead of selecting.
        Card(
            modifier = cardModifier
                .width(itemWidth)
                .testTag("communicatorCategory_${category.id}")
                .combinedClickable(onClick = onSelect, onLongClick = onOpenOptions),
            shape = MaterialTheme.shapes.small,
            colors = CardDefaults.cardColors(containerColor = background ?: MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = border
        ) {
            // A null backend text colour means the theme's onSurface, keeping the label readable
            // on the fallback surface.
            val contentColor = categoryTextColor ?: MaterialTheme.colorScheme.onSurface
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // With no cards the square area shows a centred label instead of four empty
                    // cells.
                    if (cards.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(Strings.EmptyStates.noCards),
                                color = contentColor,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    } else {
                        Column(modifier = Modifier.fillMaxSize()) {
                            // Fixed 2x2 grid: cell index is rowIndex * 2 + colIndex, so cards 0
                            // and 1 fill the top row and 2 and 3 the bottom; cards beyond the
                            // fourth are never shown.
                            repeat(2) { rowIndex ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .weight(1f),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    repeat(2) { colIndex ->
                                        val previewCard = cards.getOrNull(rowIndex * 2 + colIndex)
                                        val cellModifier = Modifier
                                            .weight(1f)
                                            .fillMaxHeight()
                                        // Missing positions still get an empty weighted box, so
                                        // one to three cards keep the same quarter size instead of
                                        // stretching.
                                        if (previewCard == null) {
                                            Box(modifier = cellModifier)
                                        } else {
                                            // The thumbnail is preferred over the full image to
                                            // keep decoding light; the full path is used only when
                                            // no thumbnail exists.
                                            val imagePath = previewCard.card.thumbPath ?: previewCard.card.imagePath
                                            Image(
                                                painter = rememberAsyncImagePainter(model = imagePath),
                                                contentDescription = null,
                                                modifier = cellModifier,
                                                contentScale = ContentScale.Crop,
                                                alpha = if (previewCard.isUnavailable) 0.5f else 1f
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Single line with ellipsis keeps every tile the same height; an unavailable
                // category dims its name to half alpha, matching the dimmed unavailable
                // thumbnails.
                Text(
                    text = category.name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp),
                    color = contentColor.copy(alpha = if (isUnavailable) 0.5f else 1f),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }
    }
}
