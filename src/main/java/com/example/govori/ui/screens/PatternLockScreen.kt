/*
 * Draws a 3x3 dot grid on a Canvas and turns one drag gesture into an ordered list of dot indices,
 * which is compared with the expected pattern when the finger lifts. Each draw pass records the
 * dot centres in a shared map, and the gesture handlers hit-test against that map through
 * findDotAt, so touches only register after the grid has been drawn once. A wrong, non-empty
 * pattern raises the failure count and shows the error. A LaunchedEffect keyed on that count waits
 * briefly, then either clears the error or calls onBack once the limit is reached.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.utils.Strings
import kotlinx.coroutines.delay
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * A screen displaying a 3x3 pattern grid for unlocking.
 *
 * The user draws a pattern by dragging across the dots. It includes visual
 * feedback for touched and connected dots, as well as an error state if the
 * drawn pattern doesn't match the provided [expectedPattern].
 *
 * @param expectedPattern The correct sequence of dot indices to unlock.
 * @param onPatternAccepted Callback triggered when the drawn pattern matches [expectedPattern].
 * @param maxAttempts The maximum number of failed attempts allowed before [onBack] is triggered.
 * @param onBack Callback to navigate away from the pattern screen (e.g., used when pressing back or exhausting attempts).
 * @param modifier Modifier to be applied to the screen's layout.
 */
@Composable
fun PatternLockScreen(
    expectedPattern: List<Int>,
    onPatternAccepted: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    maxAttempts: Int = 3,
) {
    // Ordered dot indices (0..8) of the current drag, with no repeats; it is state so the Canvas
    // redraws as dots are added.
    var selectedDots = remember { mutableStateOf(emptyList<Int>()) }
    // Finger position while dragging, or null when no drag is active; it is the end point of the
    // trailing line.
    var currentDragPosition = remember { mutableStateOf<Offset?>(null) }
    // Written by the draw pass and read by the gesture handlers; while it is empty, findDotAt
    // returns null and no dot can be selected.
    var dotPositions = remember { mutableStateMapOf<Int, Offset>() }
    val primaryColor = MaterialTheme.colorScheme.primary
    
    // Counts only wrong patterns that touched at least one dot; each change restarts the
    // LaunchedEffect below.
    val failedAttempts = remember { mutableStateOf(0) }
    val showError = remember { mutableStateOf(false) }
    
    // Navigate back after max attempts, otherwise clear the error
    LaunchedEffect(failedAttempts.value) {
        // Skips the first composition, where the count is still 0.
        if (failedAttempts.value > 0) {
            delay(600) // Small delay so the user can see the red error
            // With maxAttempts = 3, the first and second failures clear the error after 600 ms,
            // and the third calls onBack instead. The error then stays visible until navigation.
            if (failedAttempts.value >= maxAttempts) {
                onBack()
            } else {
                showError.value = false
            }
        }
    }

    Scaffold(
        topBar = {
            GovoriTopBar(
                onBack = onBack
            )
        }
    ) { padding ->
        Column(
            modifier = modifier
                .padding(padding)
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = if (showError.value) stringResource(Strings.PatternLock.wrong) else stringResource(Strings.PatternLock.title),
                style = MaterialTheme.typography.headlineSmall,
                color = if (showError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier
                    .padding(top = 16.dp, bottom = 8.dp)
                    .testTag("patternLockStatus")
            )

            // Shows the remaining tries only between the first failure and the limit; with 3
            // allowed and 1 failed it shows 2, and it hides at 3 while onBack is pending.
            if (failedAttempts.value in 1..<maxAttempts) {
                Text(
                    text = stringResource(Strings.PatternLock.attemptsLeft, maxAttempts - failedAttempts.value),
                    modifier = Modifier
                        .padding(bottom = 24.dp)
                        .testTag("patternLockAttemptsLeft")
                )
            }

            Canvas(
                modifier = Modifier
                    .size(300.dp)
                    .testTag("patternLockGrid")
                    .pointerInput(Unit) {
                        // The Unit key keeps these handlers for the screen's lifetime; they read
                        // the state holders through .value, so they always see current values. The
                        // 30 dp hit radius is wider than the drawn 12/20 dp dots.
                        detectDragGestures(
                            onDragStart = { offset ->
                                val touchedDot = findDotAt(offset, dotPositions, 30.dp.toPx())
                                if (touchedDot != null && !selectedDots.value.contains(touchedDot)) {
                                    // A dot already in the list is ignored, so a pattern never
                                    // repeats an index. Only dots within the hit radius of a
                                    // reported position are added, so a fast jump can skip the dot
                                    // in between.
                                    selectedDots.value = selectedDots.value + touchedDot
                                }
                                currentDragPosition.value = offset
                            },
                            onDrag = { change, dragAmount ->
                                currentDragPosition.value = change.position
                                val touchedDot = findDotAt(change.position, dotPositions, 30.dp.toPx())
                                if (touchedDot != null && !selectedDots.value.contains(touchedDot)) {
                                    selectedDots.value = selectedDots.value + touchedDot
                                }
                            },
                            onDragEnd = {
                                if (selectedDots.value == expectedPattern) {
                                    showError.value = false
                                    onPatternAccepted()
                                } else if (selectedDots.value.isNotEmpty()) {
                                    // A drag that touched no dot is neither accepted nor counted
                                    // as a failure.
                                    failedAttempts.value += 1
                                    showError.value = true
                                }
                                selectedDots.value = emptyList()
                                currentDragPosition.value = null
                            },
                            onDragCancel = {
                                selectedDots.value = emptyList()
                                currentDragPosition.value = null
                            }
                        )
                    }
            ) {
                // Each cell is a third of the canvas; at 300 dp that is 100 dp, with centres at
                // 50, 150 and 250 dp on each axis.
                val gridWidth = size.width
                val gridHeight = size.height
                val cellWidth = gridWidth / 3
                val cellHeight = gridHeight / 3
                val dotRadiusPx = 12.dp.toPx()
                val selectedRadiusPx = 20.dp.toPx()
                
                for (row in 0..2) {
                    for (col in 0..2) {
                        // Row-major numbering: row 1, column 2 gives index 5.
                        val index = row * 3 + col
                        val centerX = col * cellWidth + cellWidth / 2
                        val centerY = row * cellHeight + cellHeight / 2
                        val center = Offset(centerX, centerY)
                        // Rewriting the centres on every draw keeps hit-testing in step with the
                        // current canvas size.
                        dotPositions[index] = center

                        // Draw dot
                        val color = if (selectedDots.value.contains(index)) primaryColor else Color.Gray
                        // Selected dots grow from 12 dp to 20 dp as well as changing colour.
                        val radius = if (selectedDots.value.contains(index)) selectedRadiusPx else dotRadiusPx
                        drawCircle(
                            color = color,
                            radius = radius,
                            center = center
                        )
                    }
                }

                // Draw connecting lines between selected dots
                if (selectedDots.value.size > 1) {
                    // Joins each consecutive pair of selected dots, so n dots give n - 1 segments
                    // in the order they were touched.
                    for (i in 0 until selectedDots.value.size - 1) {
                        val start = dotPositions[selectedDots.value[i]]
                        val end = dotPositions[selectedDots.value[i + 1]]
                        // Guards the map lookups, which return null for an index that has no
                        // recorded centre.
                        if (start != null && end != null) {
                            drawLine(
                                color = primaryColor,
                                start = start,
                                end = end,
                                strokeWidth = 6.dp.toPx(),
                                cap = StrokeCap.Round
                            )
                        }
                    }
                }
                
                // Draw line tracking finger if dragging
                val lastDot = selectedDots.value.lastOrNull()?.let { dotPositions[it] }
                // Draws a line from the last selected dot to the finger; before the first dot is
                // touched, lastDot is null and nothing is drawn.
                if (lastDot != null && currentDragPosition.value != null) {
                    drawLine(
                        color = primaryColor,
                        start = lastDot,
                        end = currentDragPosition.value!!,
                        strokeWidth = 6.dp.toPx(),
                        cap = StrokeCap.Round
                    )
                }
            }
        }
    }
}

/**
 * Returns the first dot whose centre lies within radiusPx by Euclidean distance, or null if none
 * does or the map is empty.
 */
private fun findDotAt(position: Offset, dotPositions: Map<Int, Offset>, radiusPx: Float): Int? {
    for ((index, pos) in dotPositions) {
        val distance = sqrt((position.x - pos.x).pow(2) + (position.y - pos.y).pow(2))
        // At the default size the dots are 100 dp apart and the radius is 30 dp, so the hit
        // circles do not overlap and at most one dot can match.
        if (distance <= radiusPx) {
            return index
        }
    }
    return null
}
