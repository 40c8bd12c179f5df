/*
 * Renders the panel of cards the user has picked and lets them be cleared, spoken one by one,
 * spoken together, or reordered. Every change is reported through callbacks, so the caller owns
 * the list and must recompose with the updated order or contents. Clear button, cards and the
 * play-all button sit in one centered FlowRow, which wraps when they don't fit. An optional error
 * line goes beneath them, and optional menu and back buttons float over the top corners. The audio
 * playback state decides the play button's color, whether it reacts to taps and which icon,
 * spinner or progress ring it shows.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.example.govori.domain.model.Card
import com.example.govori.presentation.viewmodel.AudioPlaybackUiState

/**
 * All sizes derive from cardHeight, and each card is drawn square at that width. Only the play-all
 * button depends on canPlaySelected and audioPlayback; the per-card tap calls onCardPronounce
 * regardless of them.
 */
@Composable
fun SelectedCardsDisplayComposable(
    selectedCards: List<Card>,
    allCategories: List<com.example.govori.data.CategoryEntity> = emptyList(),
    onPlaySelected: () -> Unit,
    onClearSelected: () -> Unit,
    onCardPronounce: (Card) -> Unit,
    onMoveSelectedCard: (fromIndex: Int, toIndex: Int) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
    canPlaySelected: Boolean,
    audioPlayback: AudioPlaybackUiState = AudioPlaybackUiState(),
    errorMessage: String? = null,
    cardHeight: Float = 100f, // Default height
    showMenuButton: Boolean = false,
    onMenuClick: (() -> Unit)? = null,
    onBackClick: (() -> Unit)? = null,
    showBackButton: Boolean = false
) {
    // Clamped so a bad setting can't collapse or blow up the layout; 20f becomes 50.dp and 500f
    // becomes 300.dp.
    val safeCardHeight = cardHeight.coerceIn(50f, 300f).dp
    // Control buttons stay slightly taller than a card so they frame the row; at the default 100f
    // they are 104.dp.
    val controlButtonSize = safeCardHeight + 4.dp
    val controlIconSize = safeCardHeight * 0.55f
    // Gap is 8% of card height, kept within 4–16 dp: 100.dp gives 8.dp, 50.dp gives the 4.dp
    // floor, and 300.dp would give 24.dp but is capped at 16.dp.
    val cardSpacing = (safeCardHeight * 0.08f).coerceIn(4.dp, 16.dp)
    // Play-all is allowed only when there is something to say, the caller permits it, and no
    // playback is already running, so a second tap can't start overlapping audio.
    val canPronounceSelection = selectedCards.isNotEmpty() && canPlaySelected && !audioPlayback.isActive

    // The two paddings sit on either side of the background, giving an 8.dp outer margin and 8.dp
    // of inner space around the rounded panel.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .testTag("selectedCardsPanel")
            .padding(8.dp)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh, RoundedCornerShape(8.dp))
            .padding(8.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                val cardsRowWidth = if (selectedCards.isNotEmpty()) {
                    val cardWidth = safeCardHeight
                    val spacingWidth = cardSpacing * (selectedCards.size - 1).coerceAtLeast(0)
                    val endInset = cardSpacing * 2
                    cardWidth * selectedCards.size + spacingWidth + endInset
                } else {
                    0.dp
                }
                val rowWidth = controlButtonSize + cardsRowWidth + controlButtonSize
                val shouldWrap = rowWidth > maxWidth

                // Every item, including both control buttons, is a child of this FlowRow; when
                // there are too many cards it breaks onto further lines instead of scrolling.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalArrangement = Arrangement.Center,
                    maxItemsInEachRow = Int.MAX_VALUE
                ) {
                    // Clear button - Proportional to card height
                    IconButton(
                        onClick = onClearSelected,
                        modifier = Modifier
                            .align(Alignment.CenterVertically)
                            .size(controlButtonSize)
                            .testTag("clearSelectedCardsButton"),
                        enabled = selectedCards.isNotEmpty()
                    ) {
                        // Red signals that clearing is available; gray matches the disabled state
                        // when the list is empty.
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "Clear Selected",
                            modifier = Modifier.size(controlIconSize),
                            tint = if (selectedCards.isNotEmpty()) Color.Red else Color.Gray
                        )
                    }

                    // The cards are wrapped in a leading and trailing gap, with a gap between
                    // neighbors but not after the last card. With three cards at 100f that totals
                    // 8 + 3×100 + 2×8 + 8 = 332.dp.
                    if (selectedCards.isNotEmpty()) {
                        // Spacing inside the FlowRow
                        Spacer(modifier = Modifier.width(cardSpacing)) 
                        
                        // Items are emitted by position without keys, so after a move each slot
                        // keeps its index while the card shown in it changes.
                        selectedCards.forEachIndexed { index, card ->
                        // Resolve inherited appearance for card background
                        val isDarkTheme = MaterialTheme.colorScheme.surface.luminance() < 0.5f
                        // Keyed on the card's style fields rather than the whole card
                        val inherited = androidx.compose.runtime.remember(
                            card.id,
                            card.categoryId,
                            card.bgColor,
                            card.bgClass,
                            card.textColor,
                            card.textClass,
                            allCategories
                        ) {
                            com.example.govori.utils.resolveInheritedCardAppearance(card, allCategories)
                        }
                        // A null result means no usable backend color; the Card below then falls
                        // back to the theme surface.
                        val cardBackgroundColor = androidx.compose.runtime.remember(inherited, isDarkTheme) {
                            com.example.govori.utils.resolveBackendBackgroundColor(
                                rawColor = inherited.bgColor,
                                rawClass = inherited.bgClass,
                                isDarkTheme = isDarkTheme
                            )
                        }
                        // Border color is derived from the inherited background color with the
                        // theme outline as fallback; this is recomputed on every recomposition.
                        val cardBorderStroke = com.example.govori.utils.backendBorderStroke(
                            card.borderWidth,
                            com.example.govori.utils.resolveBackendBorderColor(
                                rawBackgroundColor = inherited.bgColor,
                                fallback = MaterialTheme.colorScheme.outline
                            )
                        )

                        // Gestures and semantics are chained before clickable, so a long press
                        // followed by a drag reorders, while a plain tap still pronounces the
                        // card.
                        val reorderModifier = Modifier
                            .padding(vertical = 2.dp)
                            .width(safeCardHeight)
                            .testTag("selectedCard_${card.id}")
                            .semantics(mergeDescendants = false) {
                                // Screen-reader users get move actions in place of dragging. The
                                // first card offers no left move and the last no right move, so
                                // onMoveSelectedCard is never asked to go out of range.
                                val actions = mutableListOf<CustomAccessibilityAction>()
                                if (index > 0) {
                                    // Returning true reports the action as handled to the
                                    // accessibility service.
                                    actions += CustomAccessibilityAction("Переместить влево") {
                                        onMoveSelectedCard(index, index - 1)
                                        true
                                    }
                                }
                                if (index < selectedCards.lastIndex) {
                                    actions += CustomAccessibilityAction("Переместить вправо") {
                                        onMoveSelectedCard(index, index + 1)
                                        true
                                    }
                                }
                                customActions = actions
                            }
                            .pointerInput(index, selectedCards.size) {
                                // These live inside the pointerInput block. They restart whenever
                                // index or list size changes, because those are the block's keys.
                                var totalDrag = 0f
                                var currentIndex = index
                                // During one gesture, currentIndex follows the dragged card after
                                // each move. Each later step therefore starts from the card's
                                // newest slot, not from the slot where the drag began.
                                detectDragGesturesAfterLongPress(
                                    onDragStart = {
                                        totalDrag = 0f
                                        currentIndex = index
                                    },
                                    onDrag = { change, dragAmount ->
                                        change.consume()
                                        totalDrag += dragAmount.x
                                        val threshold = size.width * 0.45f
                                        when {
                                            // The threshold is 45% of this card's pixel width. At
                                            // 200 px wide it is 90 px: dragging 90 px left moves
                                            // the card one slot left and resets the sum, so
                                            // another 90 px moves it again. Short jitter never
                                            // triggers a move.
                                            totalDrag <= -threshold && currentIndex > 0 -> {
                                                onMoveSelectedCard(currentIndex, currentIndex - 1)
                                                currentIndex -= 1
                                                totalDrag = 0f
                                            }

                                            // Symmetric right move. It stops at the last slot, so
                                            // over-dragging at either edge only keeps accumulating
                                            // without calling back.
                                            totalDrag >= threshold && currentIndex < selectedCards.lastIndex -> {
                                                onMoveSelectedCard(currentIndex, currentIndex + 1)
                                                currentIndex += 1
                                                totalDrag = 0f
                                            }
                                        }
                                    }
                                )
                            }
                            .clickable { onCardPronounce(card) }

                        // When no backend color resolves, the card falls back to the theme
                        // surface, so it never ends up without a container color.
                        Card(
                            modifier = reorderModifier,
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = cardBackgroundColor
                                    ?: MaterialTheme.colorScheme.surface
                            ),
                            border = cardBorderStroke
                        ) {
                            // The square image and the name caption stack inside each card, which
                            // is exactly safeCardHeight wide.
                            Column(modifier = Modifier.fillMaxWidth()) {
                                // aspectRatio(1f) makes the picture area as tall as the card is
                                // wide. clipToBounds keeps the cropped image from drawing outside
                                // it.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(1f)
                                        .clipToBounds(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The thumbnail is preferred over the full image. The same
                                    // local drawable is shown while loading and on failure, so the
                                    // card never renders empty.
                                    Image(
                                        painter = rememberAsyncImagePainter(
                                            model = card.thumbPath ?: card.imagePath,
                                            placeholder = painterResource(id = com.example.govori.R.drawable.photo),
                                            error = painterResource(id = com.example.govori.R.drawable.photo)
                                        ),
                                        contentDescription = card.name,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                                // The name gets its own surface-colored strip, so it stays
                                // readable whatever background color the card resolves to. Long
                                // names are cut to one line with an ellipsis.
                                Text(
                                    text = card.name, 
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(MaterialTheme.colorScheme.surface)
                                        .padding(horizontal = 4.dp, vertical = 2.dp),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    textAlign = TextAlign.Center,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }

                        // Skipping the gap after the last card leaves room for the single trailing
                        // spacer below without doubling it.
                        if (index != selectedCards.lastIndex) {
                            Spacer(modifier = Modifier.width(cardSpacing))
                        }
                        }
                        // End spacing inside the FlowRow
                        Spacer(modifier = Modifier.width(cardSpacing))
                    } else {
                        // With no cards, this zero-width box stands in the middle slot at the
                        // control-button height.
                        Box(modifier = Modifier.height(controlButtonSize))
                    }

                // Pronounce all button - Proportional to card height
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .size(controlButtonSize)
                        .testTag("playSelectedCardsButton")
                        .background(
                            if (!canPronounceSelection && !audioPlayback.isActive) Color.Gray else Color.Blue,
                            CircleShape
                        )
                        .clickable(enabled = canPronounceSelection, onClick = onPlaySelected),
                    contentAlignment = Alignment.Center
                ) {
                    // Copied into a local val so the null check below smart-casts it for the
                    // progress lambda.
                    val progressFraction = audioPlayback.progressFraction
                    // Branch order matters: the two speaking phases are checked before isActive,
                    // so they show the speaker icon instead of a spinner.
                    when {
                        // These are the phases where sound is actually coming out, whether backend
                        // audio or the local TTS fallback.
                        audioPlayback.phase == com.example.govori.presentation.viewmodel.AudioPlaybackPhase.PlayingBackendAudio ||
                            audioPlayback.phase == com.example.govori.presentation.viewmodel.AudioPlaybackPhase.FallingBackToLocalTts -> {
                            PlayingSelectedCardsIcon(iconSize = controlIconSize)
                        }

                        // Any other active phase is preparatory, so a spinner is shown:
                        // determinate when a fraction is known, indeterminate otherwise.
                        audioPlayback.isActive -> {
                            if (progressFraction != null) {
                                CircularProgressIndicator(
                                    progress = { progressFraction },
                                    modifier = Modifier.size(controlIconSize * 0.72f),
                                    color = Color.White,
                                    strokeWidth = 3.dp
                                )
                            } else {
                                // Used when playback is active but reports no fraction, so the
                                // button still shows that work is under way.
                                CircularProgressIndicator(
                                    modifier = Modifier.size(controlIconSize * 0.72f),
                                    color = Color.White,
                                    strokeWidth = 3.dp
                                )
                            }
                        }

                        else -> {
                            // Idle state. The arrow is drawn even when the button is gray and its
                            // click handler is disabled.
                            Icon(
                                Icons.Filled.PlayArrow,
                                contentDescription = "Play Selected",
                                modifier = Modifier.size(controlIconSize),
                                tint = Color.White
                            )
                        }
                    }
                }
                }
            }

            // Blank messages are treated like null, so whitespace-only errors don't reserve an
            // empty line. Longer errors are cut to two lines.
            if (!errorMessage.isNullOrBlank()) {
                Text(
                    text = errorMessage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }

        // Both the flag and the callback are required, so a caller that sets the flag without a
        // handler gets no dead button. The button overlays the panel's top-right corner rather
        // than taking row space.
        if (showMenuButton && onMenuClick != null) {
            IconButton(
                onClick = onMenuClick,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .testTag("communicatorPanelMenuButton")
            ) {
                Icon(
                    imageVector = Icons.Default.Menu,
                    contentDescription = "Открыть меню"
                )
            }
        }

        // Same pairing rule as the menu button, placed in the top-left corner; unlike the other
        // buttons, it has no test tag.
        if (showBackButton && onBackClick != null) {
            IconButton(
                onClick = onBackClick,
                modifier = Modifier
                    .align(Alignment.TopStart)
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад"
                )
            }
        }
    }
}

/**
 * Shown in the play-all button while audio is audible. It reuses the control icon size so swapping
 * icons doesn't resize the button's content.
 */
@Composable
private fun PlayingSelectedCardsIcon(iconSize: Dp) {
    Icon(
        Icons.AutoMirrored.Filled.VolumeUp,
        contentDescription = "Playing selected cards",
        modifier = Modifier.size(iconSize),
        tint = Color.White
    )
}
