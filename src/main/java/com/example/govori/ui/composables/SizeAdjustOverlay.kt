/*
 * Draws a see-through overlay of sliders for card size and spacing, plus a helper that swaps in
 * two placeholder cards when nothing is selected. The overlay keeps no state of its own. Each
 * slider shows the value passed in and reports drags through its callback, so a slider only moves
 * if the caller passes the new value back. A second panel for phrase card size appears at the top
 * only when phraseSize is non-null.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.govori.domain.model.Card

/**
 * Bounds in dp, the same as the 50..300 range that the card size slider below uses as literals.
 */
const val ITEM_SIZE_MIN_DP = 50f
const val ITEM_SIZE_MAX_DP = 300f

/**
 * Placeholder cards returned by sizeAdjustPreviewCards so the phrase area has content to resize.
 */
val SIZE_ADJUST_PREVIEW_CARDS = listOf(
    Card(id = -101, name = "Я хочу"),
    Card(id = -102, name = "яблоко")
)

/**
 * Returns the placeholders only when adjusting is active and the selection is empty. For example,
 * active=true with an empty list gives the two preview cards, while active=false or any non-empty
 * list returns selected unchanged.
 */
fun sizeAdjustPreviewCards(selected: List<Card>, sizeAdjustActive: Boolean): List<Card> =
    if (sizeAdjustActive && selected.isEmpty()) {
        SIZE_ADJUST_PREVIEW_CARDS
    } else {
        selected
    }

@Composable
fun SizeAdjustOverlay(
    cardSize: Float,
    horizontalSpacing: Float,
    verticalSpacing: Float,
    onItemWidthChange: (Float) -> Unit,
    onSpacingHChange: (Float) -> Unit,
    onSpacingVChange: (Float) -> Unit,
    onClose: () -> Unit,
    phraseSize: Float? = null,
    onPhraseSizeChange: (Float) -> Unit = {}
) {
    // Bottom-center alignment places the main panel at the screen bottom. The phrase panel
    // overrides this with align(TopCenter).
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        contentAlignment = Alignment.BottomCenter
    ) {
        if (phraseSize != null) {
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .alpha(0.85f)
                    .background(MaterialTheme.colorScheme.surface)
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = "Размер карточек во фразе: ${phraseSize.toInt()}dp",
                    style = MaterialTheme.typography.bodySmall
                )
                // The thumb value is clamped to 50..150, but the label above shows the raw
                // phraseSize. steps=19 gives 21 stops, 5dp apart: (150-50)/20 = 5.
                Slider(
                    modifier = Modifier.testTag("selectedCardsSizeSlider"),
                    value = phraseSize.coerceIn(50f, 150f),
                    onValueChange = onPhraseSizeChange,
                    valueRange = 50f..150f,
                    steps = 19
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(0.85f)
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Размер и отступы",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                // This button only calls onClose, and the overlay stays visible until the caller
                // stops composing it.
                Button(
                    modifier = Modifier.testTag("closeSizeAdjustButton"),
                    onClick = onClose
                ) {
                    Text("Закрыть")
                }
            }
            HorizontalDivider()

            // Item size slider
            Text(
                text = "Размер карточек и категорий: ${cardSize.toInt()}dp",
                style = MaterialTheme.typography.bodySmall
            )
            // The thumb is clamped to 50..300, while the label shows the raw cardSize. steps=24
            // gives 26 stops, 10dp apart: (300-50)/25 = 10.
            Slider(
                modifier = Modifier.testTag("communicatorCardsSizeSlider"),
                value = cardSize.coerceIn(50f, 300f),
                onValueChange = onItemWidthChange,
                valueRange = 50f..300f,
                steps = 24
            )

            // Horizontal spacing slider
            Text(
                text = "Отступы по горизонтали: ${horizontalSpacing.toInt()}dp",
                style = MaterialTheme.typography.bodySmall
            )
            // With no steps, values are continuous. With no coerceIn, the caller must keep
            // horizontalSpacing within 0..50.
            Slider(
                modifier = Modifier.testTag("communicatorSpacingHSlider"),
                value = horizontalSpacing,
                onValueChange = onSpacingHChange,
                valueRange = 0f..50f
            )

            // Vertical spacing slider
            Text(
                text = "Отступы по вертикали: ${verticalSpacing.toInt()}dp",
                style = MaterialTheme.typography.bodySmall
            )
            // This slider works like the horizontal one: continuous values in 0..50, with the
            // value passed through unclamped.
            Slider(
                modifier = Modifier.testTag("communicatorSpacingVSlider"),
                value = verticalSpacing,
                onValueChange = onSpacingVChange,
                valueRange = 0f..50f
            )
        }
    }
}
