/*
 * Renders one card as a grid cell: a square cropped picture, the card's name under it, and a
 * dropdown of card actions. The class stores the card, its display flags and all of its action
 * callbacks at construction, and calling the instance inside a composition draws them. A tap runs
 * onView, while a long press opens the menu by setting the shared showMenu state. That same state
 * object is also handed to the menu content, so both the cell and the menu can close it.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.example.govori.R
import com.example.govori.domain.model.Card

/**
 * Keeps no Compose state of its own; whether the menu is open lives in showMenu, which the caller
 * owns, so that state lasts only as long as the caller keeps the same object.
 */
class CardGridItemContent(
    private val onView: () -> Unit,
    private val showMenu: MutableState<Boolean>,
    private val card: Card,
    private val cardTextColor: Color?,
    private val isUnavailable: Boolean,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val onMoveUp: (() -> Unit)?,
    private val onMoveDown: (() -> Unit)?,
    private val showUnavailableCardsInActiveSet: Boolean,
    private val hasActiveSet: Boolean,
    private val showGlobalAvailabilityControls: Boolean,
    private val onToggleAvailability: () -> Unit,
    private val onRemoveFromSet: (() -> Unit)?,
    private val onAddToActiveSet: (() -> Unit)?
) {
    /**
     * Declared as operator invoke so an instance can be called like a composable function.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The click handlers sit on the whole column, so a tap or long press on either the picture
        // or the name counts, and the dropdown below is anchored to this column.
        Column(
            modifier = Modifier.combinedClickable(
                onClick = onView,
                onLongClick = { showMenu.value = true }),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // fillMaxSize followed by aspectRatio(1f) makes the box square, and the clip shapes
            // the picture's corners with the theme's small shape.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .aspectRatio(1f)
                    .clip(MaterialTheme.shapes.small),
                contentAlignment = Alignment.Center
            ) {
                // The model falls back from thumbPath to imagePath to the bundled photo drawable
                // when a path is null; if loading a non-null path fails, the error painter shows
                // that same drawable, and Crop fills the square by trimming overflow.
                Image(
                    painter = rememberAsyncImagePainter(
                        model = card.thumbPath ?: card.imagePath ?: R.drawable.photo,
                        error = painterResource(R.drawable.photo)
                    ),
                    contentDescription = card.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // Uses cardTextColor when given, otherwise the theme's onSurface color; an unavailable
            // card stays visible but its name is struck through.
            Text(
                text = card.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp),
                color = cardTextColor ?: MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                textDecoration = if (isUnavailable) TextDecoration.LineThrough else TextDecoration.None,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Visibility follows showMenu, and tapping outside the menu resets it to false, the
            // same flag the long press set to true.
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false }
            ) {
                // The arguments are positional, so their order must match the parameter order of
                // CardGridItemDropdownContent exactly; swapping two lambdas of the same type would
                // still compile.
                CardGridItemDropdownContent(
                    onEdit,
                    onView,
                    onDelete,
                    onMoveUp,
                    onMoveDown,
                    showUnavailableCardsInActiveSet,
                    hasActiveSet,
                    showGlobalAvailabilityControls,
                    onToggleAvailability,
                    onRemoveFromSet,
                    onAddToActiveSet,
                    showMenu,
                    isUnavailable
                )
            }
        }
    }
}
