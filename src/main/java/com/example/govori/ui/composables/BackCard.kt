/*
 * Draws a square, flat, surface-coloured card with a centred, half-transparent back arrow that
 * calls onClick when tapped.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.govori.utils.Strings

/**
 * Callers size the card only by width, because its height comes from the 1:1 aspect ratio. The
 * passed modifier is applied before these size modifiers.
 */
@Composable
fun BackCard(
    onClick: () -> Unit,
    cardWidth: Dp,
    modifier: Modifier = Modifier
) {
    Card(
        onClick = onClick,
        modifier = modifier
            .width(cardWidth)
            .aspectRatio(1f),  // 1:1 ratio
        shape = MaterialTheme.shapes.small,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // Filling the whole card lets Center alignment place the icon in the middle of the square.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // The icon scales with the card at 40% of its width, e.g. 20.dp for a 50.dp card. Its
            // description comes from a string resource for screen readers.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(Strings.Navigation.back),
                modifier = Modifier.size(cardWidth * 0.4f),
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
            )
        }
    }
}
