/*
 * Shows a small preview of a card. It loads the card's thumbnail, or its full image if there is no
 * thumbnail, cropped and clipped to the theme's small shape. If there is no path at all, it draws
 * a tinted placeholder icon instead.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.example.govori.data.CardEntity

@Composable
fun CardThumbnail(
    entity: CardEntity?,
    size: Int,
    modifier: Modifier = Modifier
) {
    // Uses imagePath only when thumbPath is null, and a null entity also gives null, which leads
    // to the placeholder branch.
    val thumbPath = entity?.thumbPath ?: entity?.imagePath
    if (thumbPath != null) {
        AsyncImage(
            model = thumbPath,
            contentDescription = entity?.name,
            modifier = modifier
                .size(size.dp)
                .clip(MaterialTheme.shapes.small),
            contentScale = ContentScale.Crop
        )
    } else {
        // The placeholder takes the same dp size as the image but is not clipped.
        Icon(
            Icons.Default.Image,
            contentDescription = entity?.name,
            modifier = modifier.size(size.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
