/*
 * Draws one fixed-width communicator tile: a square thumbnail with the card's name optionally
 * shown below it, coloured from backend colour data. The card's own colour fields are first merged
 * with its category through resolveInheritedCardAppearance, then turned into background and text
 * colours for the current light or dark theme, and any colour left null falls back to a theme
 * colour. Cards marked unavailable are drawn at half opacity with the name struck through. The
 * preview function renders the tile at several widths on either side of the 60dp cutoff that hides
 * the name.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.example.govori.R
import com.example.govori.data.CategoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.utils.backendBorderStroke
import com.example.govori.utils.resolveBackendBackgroundColor
import com.example.govori.utils.resolveBackendBorderColor
import com.example.govori.utils.resolveBackendTextColor
import com.example.govori.utils.resolveInheritedCardAppearance

/**
 * Every tile has the fixed width cardWidth, and its height follows from the square image plus the
 * optional text row; onClick and onLongClick are wired into the card's click modifier.
 */
@Composable
fun AudioCard(
    audio: Card,
    cardWidth: Dp,
    categories: List<CategoryEntity> = emptyList(),
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    isSelected: Boolean,
    isUnavailable: Boolean = false,
    isEnabled: Boolean = true,
) {
    // Определяем, темная ли тема (для логики фона)
    val isDarkTheme = MaterialTheme.colorScheme.surface.luminance() < 0.5f

    // The resolution reruns only when one of the keyed card fields or the category list changes,
    // so it is not repeated on every recomposition.
    val inherited =
        remember(
            audio.id,
            audio.categoryId,
            audio.bgColor,
            audio.bgClass,
            audio.textColor,
            audio.textClass,
            categories,
        ) {
            resolveInheritedCardAppearance(audio, categories)
        }

    // 1. Вычисляем сырые цвета
    val backendBg = remember(inherited, isDarkTheme) {
        // A null result means the backend gave no background, and cardContainerColor then uses the
        // theme surface; isDarkTheme is a key so switching themes recomputes the colour.
        resolveBackendBackgroundColor(inherited.bgColor, inherited.bgClass, isDarkTheme)
    }

    val backendText = remember(inherited, isDarkTheme) {
        // A null text colour is replaced by onSurface where the Text is drawn.
        resolveBackendTextColor(inherited.textColor, inherited.textClass, isDarkTheme)
    }

    // 2. Границы
    val border = backendBorderStroke(audio.borderWidth, resolveBackendBorderColor(
        inherited.bgColor,
        MaterialTheme.colorScheme.outline
    ))

    // Цвет контейнера карточки (если null, то стандартный surface)
    val cardContainerColor = backendBg ?: MaterialTheme.colorScheme.surface

    // The caller's modifier comes first, so its settings apply before the fixed width; the test
    // tag embeds the id, for example "communicatorCard_1" for id 1.
    val baseModifier = modifier
        .width(cardWidth)
        .testTag("communicatorCard_${audio.id}")

    // --- Прозрачность карточки и ВСЕГО её содержимого ---
    val contentModifier = baseModifier.graphicsLayer {
        // The alpha is set on the layer that wraps the whole card, so the image, border and text
        // all fade together rather than each child setting its own alpha.
        alpha = if (isUnavailable) 0.5f else 1f // 50% прозрачность, если недоступно
        // ModulateAlpha applies the alpha to each draw call directly instead of rendering the card
        // into an offscreen buffer first.
        compositingStrategy = CompositingStrategy.ModulateAlpha
    }

    // Модификаторы кликов
    val interactiveModifier =
        if (onLongClick != null) {
            // When a long-click handler is supplied, both gestures go through combinedClickable,
            // and isEnabled turns both of them on or off together.
            contentModifier.combinedClickable(
                enabled = isEnabled, // К кликам добавляем enabled, чтобы блокировать тап
                onLongClick = onLongClick,
                onClick = onClick
            )
        } else {
            // Without a long-click handler only a plain tap is registered.
            contentModifier.clickable(
                enabled = isEnabled && !isUnavailable, // Если недоступно — клик не сработает
                onClick = onClick
            )
        }

    // Elevation is zero so no shadow is drawn, and the visible outline comes only from the border
    // computed from borderWidth.
    Card(
        modifier = interactiveModifier,
        colors =
            CardDefaults.cardColors(
                containerColor = cardContainerColor,
            ),
        shape = MaterialTheme.shapes.small,
        elevation =
            CardDefaults.cardElevation(
                defaultElevation = 0.dp,
            ),
        border = border,
    ) {
        // The Column stacks the square image above the name and centres both across the card
        // width.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            // Прозрачность наследуется от родителя (Card), дополнительно здесь не нужна
        ) {
            // --- Изображение ---
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .aspectRatio(1f)
                        .clip(MaterialTheme.shapes.small),
                contentAlignment = Alignment.Center,
            ) {
                // The fallback is built on every composition because it serves two cases: it is
                // shown directly when there is no path, and it is the error image when loading
                // fails.
                val fallbackPainter = painterResource(id = R.drawable.photo)

                // A null or blank thumbPath skips the Coil request entirely, so no load is
                // attempted for an empty path.
                val imagePainter =
                    if (audio.thumbPath.isNullOrBlank()) {
                        fallbackPainter
                    } else {
                        // Coil loads thumbPath asynchronously, and if the load fails the fallback
                        // drawable is shown instead.
                        rememberAsyncImagePainter(
                            model = audio.thumbPath,
                            error = fallbackPainter,
                        )
                    }

                // Crop fills the square box and cuts off overflow, and the name doubles as the
                // accessibility description.
                Image(
                    painter = imagePainter,
                    contentDescription = audio.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }

            // --- Текст ---
            if (cardWidth >= 60.dp) {
                // The name is drawn only when cardWidth is at least 60dp, so a 70dp card shows it
                // and a 59dp card shows the image alone.
                Text(
                    text = audio.name,
                    color = backendText ?: MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    textDecoration = if (isUnavailable) TextDecoration.LineThrough else TextDecoration.None,
                    // Многоточие для длинного текста
                    overflow = TextOverflow.Ellipsis,
                    modifier =
                        Modifier
                            // Устанавливаем фиксированный размер, чтобы текст не прыгал
                            .fillMaxWidth()
                            // Внутренний отступ (padding)
                            .padding(4.dp),
                )
            }
        }
    }
}

// region Previews

@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
fun AudioCardPreview() {
    // Only id and name are given and the other fields keep their defaults, so backendBg and
    // backendText resolve to null and the theme colours are used; the long name exercises the
    // ellipsis.
    val baseCard =
        Card(
            id = 1,
            name = "Очень длинный текст, который должен быть обрезан",
        )

    // The samples step down through widths of 150dp, 70dp, 59dp and 30dp, on either side of the
    // 60dp text cutoff.
    Column(horizontalAlignment = Alignment.Start) {
        // 1. Большой размер с текстом и обрезкой
        AudioCard(
            audio = baseCard,
            cardWidth = 150.dp,
            onClick = { },
            isSelected = false,
        )
        Spacer(modifier = Modifier.height(8.dp))

        // 2. Большой размер, выбрана
        AudioCard(
            audio = baseCard,
            cardWidth = 150.dp,
            onClick = { },
            isSelected = true,
        )
        Spacer(modifier = Modifier.height(8.dp))

        // 3. Маленький размер
        AudioCard(
            audio = baseCard,
            cardWidth = 70.dp,
            onClick = { },
            isSelected = false,
        )
        Spacer(modifier = Modifier.height(8.dp))

        // 4. Маленький размер, короткий текст
        val shortCard = Card(id = 2, name = "Короткий")

        // At 70dp the short name has room to fit without being cut off.
        AudioCard(
            audio = shortCard,
            cardWidth = 70.dp,
            onClick = { },
            isSelected = false,
        )
        Spacer(modifier = Modifier.height(8.dp))

        // 5. Ширина 59dp — меньше 60dp, текст скрыт
        AudioCard(
            audio = baseCard,
            cardWidth = 59.dp,
            onClick = { },
            isSelected = false,
        )
        Spacer(modifier = Modifier.height(8.dp))

        // 6. Очень маленькая ширина, без текста
        val smallCard = Card(3, "ABC")
        // At 30dp the card is below the cutoff, so only the thumbnail is drawn.
        AudioCard(
            audio = smallCard,
            cardWidth = 30.dp,
            onClick = { },
            isSelected = false,
        )
    }
}

// endregion
