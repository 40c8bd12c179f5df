package com.example.govori.presentation.applets.jettons

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.navigation.NavController
import com.example.govori.R
import com.example.govori.navigation.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * Lays out the jettons as a centred grid whose height fits all rows, so the grid itself never
 * scrolls; taps are ignored while tapDisabled is true.
 */
@Composable
fun BoxWithConstraintsScope.JettonsGridContent(
    jettons: State<List<Jetton>>,
    width: State<Float>,
    margin: State<Float>,
    color: Color,
    tapDisabled: State<Boolean>,
    viewModel: JettonsViewModel,
    context: Context,
    scope: CoroutineScope,
    timeout: State<Float>,
    navController: NavController
) {
    // Вычисляем количество ячеек по ширине
    val itemWidthPx = (width.value + margin.value).dp
    // At least one column, even when maxWidth is narrower than one cell. Example: maxWidth 316dp,
    // width 80 and margin 20 give 100dp cells and 3 columns once the 8dp content padding on each
    // side is taken off.
    val cellsCount = max(1, floor((maxWidth - 16.dp) / itemWidthPx).toInt())

    // Вычисляем количество строк
    val rowsCount = ceil(jettons.value.size.toFloat() / cellsCount).toInt().coerceAtLeast(1)
    // Вычисляем высоту
    val heightPx = rowsCount * itemWidthPx + 16.dp
    // The height assumes square cells of itemWidthPx. With 7 jettons in 3 columns that is 3 rows,
    // so 300dp plus 16dp of vertical content padding.
    androidx.compose.foundation.lazy.grid.LazyVerticalGrid(
        columns = GridCells.Adaptive(itemWidthPx),
        modifier = Modifier
            .height(heightPx)
            .align(Alignment.Center),
        contentPadding = PaddingValues(8.dp),
        horizontalArrangement = Arrangement.Center
    ) {
        // Read once, so the count, the content type and every index below use the same list.
        val items = jettons.value
        items(
            count = items.size,
            contentType = JettonItemContentType(items)
        ) { index ->
            val jetton = items[index]
            JettonItem(
                size = width.value.dp,
                padding = (margin.value / 2).dp,
                color = color,
                used = jetton.done,
                onClick = {
                    // Если управление заблокировано, игнорируем клик
                    if (!tapDisabled.value) {
                        // The pair is read as whether a set was just completed and the id of its
                        // scale, which may be null.
                        val (completedOne, completedScaleId) = viewModel.toggle(index)
                        // The jetton sound plays on every accepted tap, before any victory sound.
                        playSound(context, R.raw.jetton)
                        // Если набор завершён — после таймаута переходим на экран SetUse
                        if (completedOne) {
                            // Воспроизводим звук победы
                            playSound(context, R.raw.victory)
                            // With no scale id, the victory sound still plays but nothing is
                            // navigated to.
                            if (completedScaleId != null) {
                                scope.launch {
                                    // timeout is in seconds. For example, 1.5 gives a 1500 ms
                                    // delay before navigating.
                                    delay((timeout.value * 1000).toLong())
                                    navController.navigate(Route.SetUse.withId(completedScaleId))
                                }
                            }
                        }
                    }
                }
            )
        }
    }
}
