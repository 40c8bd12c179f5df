/*
 * Shows a screen where the user sets a new unlock pattern by drawing it twice on a 3×3 dot grid.
 * The Canvas draw lambda works out each dot's center every frame and stores it in a shared
 * snapshot map. PatternDragHandler hit-tests finger positions against that map to build the
 * ordered list of selected dots. When a drag ends, the handler moves through a small state
 * machine: the first drawing is stored, the second is compared with it, and a match is reported
 * through onPatternChanged. Because the map is filled only by drawing, a drag can select dots only
 * after the grid has been drawn at least once.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.utils.Strings
import kotlin.math.pow
import kotlin.math.sqrt

@Composable
fun ChangePatternScreen(
    onPatternChanged: (List<Int>) -> Unit,
    onBack: () -> Unit
) {
    // Drives both the instruction text and which branch the drag handler takes when a drag ends.
    var state by remember { mutableStateOf(PatternState.FIRST_PATTERN) }
    var firstPattern by remember { mutableStateOf<List<Int>>(emptyList()) }
    // These are kept as MutableState holders rather than delegated vars so the same objects can be
    // shared by the drag handler, which writes them, and the draw lambda, which reads them; each
    // write triggers a redraw.
    val selectedDots = remember { mutableStateOf<List<Int>>(emptyList()) }
    val currentDragPosition = remember { mutableStateOf<Offset?>(null) }

    val sizeOfBox = 300.dp
    val gridCount = 3

    // Stays empty until the first draw pass, so findDotAt matches nothing before then.
    val dotPositions = remember { mutableStateMapOf<Int, Offset>() }

    val primary = MaterialTheme.colorScheme.primary

    Scaffold(
        topBar = { GovoriTopBar(onBack = onBack) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(Strings.PatternLock.changeTitle),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(top = 16.dp)
            )

            Text(
                text = when (state) {
                    PatternState.FIRST_PATTERN -> stringResource(Strings.PatternLock.drawNew)
                    PatternState.CONFIRM_PATTERN -> stringResource(Strings.PatternLock.repeat)
                    PatternState.MISMATCH -> stringResource(Strings.PatternLock.notMatch)
                },
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(vertical = 32.dp, horizontal = 16.dp),
                textAlign = TextAlign.Center
            )

            // State and firstPattern are passed as getter and setter lambdas, so the handler
            // always sees current values without being rebuilt; only a new onPatternChanged
            // recreates it.
            val dragHandler = remember(onPatternChanged) {
                PatternDragHandler(
                    dotPositions = dotPositions,
                    selectedDots = selectedDots,
                    currentDragPosition = currentDragPosition,
                    onPatternChanged = onPatternChanged,
                    state = { state },
                    setState = { state = it },
                    firstPattern = { firstPattern },
                    setFirstPattern = { firstPattern = it }
                )
            }
            // Keyed on primary so a theme color change builds a new lambda that uses the new
            // color.
            val dawScopeAction = remember(primary) {
                return@remember fun DrawScope.() {
                    val dotRadius = 12.dp.toPx()
                    val dotSelectedRadius = 20.dp.toPx()
                    val lineStrokeWidth = 6.dp.toPx()
                    // For example, if the 300dp box is 900px, each cell is 300px, and index 5 (row
                    // 1, col 2) gets its center at (750, 450).
                    val cellWidth = size.width / gridCount
                    val cellHeight = size.height / gridCount
                    for (row in 0 until gridCount) {
                        for (col in 0 until gridCount) {
                            // Row-major numbering gives 0–2 on the top row and 6–8 on the bottom
                            // row; these are the Ints that make up a pattern.
                            val index = row * gridCount + col
                            val cx = col * cellWidth + cellWidth / 2
                            val cy = row * cellHeight + cellHeight / 2
                            val center = Offset(cx, cy)
                            // Dot centers are recorded while drawing so the drag handler can hit-test them.
                            dotPositions[index] = center
                            val isSelected = selectedDots.value.contains(index)
                            drawCircle(
                                color = if (isSelected) primary else Color.Gray,
                                radius = if (isSelected) dotSelectedRadius else dotRadius,
                                center = center
                            )
                        }
                    }

                    // The loop draws one segment per consecutive pair. A single dot gives an empty
                    // range, and so does an empty list, since size - 1 is -1.
                    for (i in 0 until selectedDots.value.size - 1) {
                        val from = dotPositions[selectedDots.value[i]]
                        val to = dotPositions[selectedDots.value[i + 1]]
                        if (from != null && to != null) {
                            drawLine(
                                color = primary,
                                start = from,
                                end = to,
                                strokeWidth = lineStrokeWidth,
                                cap = StrokeCap.Round
                            )
                        }
                    }

                    // Draws the trailing line from the last selected dot to the finger; it
                    // disappears once the drag end clears currentDragPosition.
                    val last = selectedDots.value.lastOrNull()?.let { dotPositions[it] }
                    val currentPos = currentDragPosition.value
                    if (last != null && currentPos != null) {
                        drawLine(
                            color = primary,
                            start = last,
                            end = currentPos,
                            strokeWidth = lineStrokeWidth,
                            cap = StrokeCap.Round
                        )
                    }
                }
            }
            Canvas(
                modifier = Modifier
                    .size(sizeOfBox)
                    .testTag("changePatternGrid")
                    .pointerInput(Unit, dragHandler),
                onDraw = dawScopeAction
            )
        }
    }
}

/**
 * Uses Euclidean distance and returns the key of the first entry within the radius. With 100dp
 * cells and a 30dp radius, the hit circles don't overlap, so at most one dot can match.
 */
private fun findDotAt(position: Offset, dotPositions: Map<Int, Offset>, radius: Float): Int? {
    return dotPositions.entries.firstOrNull { (_, dotPos) ->
        val distance = sqrt((position.x - dotPos.x).pow(2) + (position.y - dotPos.y).pow(2))
        distance <= radius
    }?.key
}

/**
 * Translates drag gestures into dot selections and pattern-state transitions, using state owned by
 * ChangePatternScreen.
 */
private class PatternDragHandler(
    private val dotPositions: SnapshotStateMap<Int, Offset>,
    private val selectedDots: MutableState<List<Int>>,
    private val currentDragPosition: MutableState<Offset?>,
    private val onPatternChanged: (List<Int>) -> Unit,
    private val state: () -> PatternState,
    private val setState: (PatternState) -> Unit,
    private val firstPattern: () -> List<Int>,
    private val setFirstPattern: (List<Int>) -> Unit
) : PointerInputEventHandler {

    /**
     * If a drag starts off any dot, the selection stays empty; the first dot the finger later
     * enters is then added by onDrag.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset ->
                findDotAt(offset, dotPositions, 30.dp.toPx())?.let { idx ->
                    selectedDots.value = listOf(idx)
                }
                currentDragPosition.value = offset
            },
            onDrag = { change, _ ->
                val position = change.position
                currentDragPosition.value = position
                val hovered = findDotAt(position, dotPositions, 30.dp.toPx())
                if (hovered != null && hovered !in selectedDots.value) {
                    // Each dot joins at most once, in the order it is first entered. A dot the
                    // finger passes near without entering its 30dp radius is never added.
                    selectedDots.value = selectedDots.value + hovered
                }
            },
            onDragEnd = {
                // A pattern needs at least two dots and must be drawn twice identically.
                when (state()) {
                    // After a mismatch, the next drawing is taken as a fresh first pattern. A
                    // drawing with fewer than two dots is discarded, and the state stays the same.
                    PatternState.FIRST_PATTERN, PatternState.MISMATCH -> {
                        if (selectedDots.value.size >= 2) {
                            setFirstPattern(selectedDots.value)
                            setState(PatternState.CONFIRM_PATTERN)
                        }
                    }
                    PatternState.CONFIRM_PATTERN -> {
                        // List equality checks both the dots and their order, so the same dots
                        // drawn in a different sequence do not match.
                        if (selectedDots.value == firstPattern()) {
                            onPatternChanged(selectedDots.value)
                        } else {
                            // The stored first pattern is kept but unused here; the next drawing
                            // of two or more dots replaces it.
                            setState(PatternState.MISMATCH)
                        }
                    }
                }
                selectedDots.value = emptyList()
                currentDragPosition.value = null
            },
            onDragCancel = {
                selectedDots.value = emptyList()
                currentDragPosition.value = null
            })
    }
}
