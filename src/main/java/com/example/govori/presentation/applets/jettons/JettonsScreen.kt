/*
 * Draws a board of round tokens, sized and spaced from view-model flows and wrapped into centred
 * rows that fit the available width. A tap on an unused token plays a sound and then, in a
 * coroutine, asks the view model whether a prize route follows; if one comes back, the screen
 * navigates there. A bottom sheet edits token colour, alpha, width, margin, tap timeout, token
 * count and prize set. Each edit goes straight to a view-model setter, and the screen redraws from
 * the updated flows. Colours travel as hex strings through parseColorOrDefault and colorToHex.
 */
package com.example.govori.presentation.applets.jettons

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DontMemoize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.example.govori.R
import com.example.govori.data.SetEntity
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JettonsScreen(
    navController: NavController,
    viewModel: JettonsViewModel = hiltViewModel()
) {
    val jettons by viewModel.jettons.collectAsState()
    val colorHex by viewModel.color.collectAsState()
    val sizeDp by viewModel.widthDp.collectAsState()
    val paddingDp by viewModel.marginDp.collectAsState()
    val timeoutSec by viewModel.timeoutSec.collectAsState()
    val prizeSetId by viewModel.prizeSetId.collectAsState()
    val sets by viewModel.allSets.collectAsState()
    val tapDisabled by viewModel.tapDisabled.collectAsState()

    val context = LocalContext.current

    val showSettings = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on colorHex, so parsing runs only when the stored string changes; an unparseable
    // string yields the fallback colour instead of throwing.
    val backgroundColor = remember(colorHex) { parseColorOrDefault(colorHex) }

    Scaffold { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The stored width and margin are Float dp values; the margin is applied on every
                // side of a token, so each one takes width plus twice the margin.
                val itemSize = sizeDp.dp
                val itemPadding = paddingDp.dp
                // How many jettons fit into one row of the available width
                val perRow = (maxWidth / (itemSize + itemPadding * 2)).toInt().coerceAtLeast(1)
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Example: with maxWidth 360dp, width 48 and margin 8, each slot is 64dp and
                    // 360/64 = 5.625, so 5 tokens go in a row. The floor of 1 matters because
                    // chunked throws on a size of 0.
                    jettons.chunked(perRow).forEach { rowJettons ->
                        Row {
                            rowJettons.forEach { jetton ->
                                // Not memoized: an equal token of a rebuilt board would keep the
                                // old instance, which the view model finds by identity.
                                JettonItem(itemSize, itemPadding, backgroundColor, jetton.done) @DontMemoize {
                                    // Taps are ignored while the view model reports tapDisabled
                                    // and on tokens already marked done.
                                    if (!tapDisabled && !jetton.done) {
                                        playSound(context, R.raw.jetton)
                                        scope.launch {
                                            // The call suspends; timeoutSec is passed along with
                                            // the token, and a non-null result is a navigation
                                            // route.
                                            val prizeRoute = viewModel.onJettonTapped(jetton, timeoutSec)
                                            if (prizeRoute != null) navController.navigate(prizeRoute)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            IconButton(
                onClick = { navController.popBackStack() },
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp)
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }

            // Drawn at half alpha; it only raises the flag that shows the sheet below.
            IconButton(
                onClick = { showSettings.value = true },
                modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).alpha(0.5f)
            ) {
                Icon(Icons.Default.Settings, contentDescription = "Настройки")
            }

            if (showSettings.value) {
                // Both dismissing the sheet and its Done button clear the same flag, which removes
                // the sheet from composition.
                ModalBottomSheet(onDismissRequest = { showSettings.value = false }) {
                    SettingsSheet(
                        colorHex = colorHex,
                        onColorChange = { viewModel.setColor(it) },
                        width = sizeDp,
                        onWidthChange = { viewModel.setWidthDp(it) },
                        margin = paddingDp,
                        onMarginChange = { viewModel.setMarginDp(it) },
                        count = viewModel.jettons.value.size,
                        onCountChange = { viewModel.setCount(it) },
                        onDone = { showSettings.value = false },
                        timeout = timeoutSec,
                        onTimeoutChange = { viewModel.setTimeoutSec(it) },
                        sets = sets,
                        selectedSetId = prizeSetId,
                        onSetSelected = { viewModel.setPrizeSetId(it) }
                    )
                }
            }
        }
    }
}

/**
 * Creates a new MediaPlayer for each call and releases it from its own completion listener. Any
 * exception, including the one that follows when create returns null, is swallowed, so a failed
 * sound never interrupts the tap.
 */
internal fun playSound(context: Context, resId: Int) {
    try {
        val player = MediaPlayer.create(context, resId)
        player.setOnCompletionListener { it.release() }
        player.start()
    } catch (_: Exception) {}
}

/**
 * The padding sits outside the fixed size, so the clickable footprint is size plus twice the
 * padding, which matches the slot width used for perRow.
 */
@Composable
internal fun JettonItem(size: Dp, padding: Dp, color: Color, used: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(padding)
            .size(size)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Half the smaller side, so the circle fits inside a non-square canvas.
            val radius = this.size.minDimension / 2f
            // The alpha set here replaces the chosen colour's own alpha: full for unused tokens,
            // 0.25 for used ones.
            val drawColor = color.copy(alpha = if (used) 0.25f else 1f)
            drawCircle(
                color = drawColor,
                radius = radius,
                center = Offset(this.size.width / 2f, this.size.height / 2f),
                style = Fill
            )
        }
    }
}

/**
 * Holds only local editing state; each control reports through its callback, and the new values
 * come back in as parameters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsSheet(
    colorHex: String,
    onColorChange: (String) -> Unit,
    width: Float,
    onWidthChange: (Float) -> Unit,
    margin: Float,
    onMarginChange: (Float) -> Unit,
    count: Int,
    onCountChange: (Int) -> Unit,
    onDone: () -> Unit,
    timeout: Float,
    onTimeoutChange: (Float) -> Unit,
    sets: List<SetEntity>,
    selectedSetId: Int?,
    onSetSelected: (Int) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("Настройки жетонов", style = MaterialTheme.typography.titleLarge)

        Text("Набор с призами", style = MaterialTheme.typography.titleMedium)
        val expanded = remember { mutableStateOf(false) }
        ExposedDropdownMenuBox(
            expanded = expanded.value,
            onExpandedChange = { expanded.value = !expanded.value }
        ) {
            OutlinedTextField(
                value = sets.firstOrNull { it.id == selectedSetId }?.name ?: "Не выбран",
                onValueChange = {},
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                readOnly = true,
                label = { Icon(Icons.Default.Favorite, contentDescription = "Выбор набора с призами") }
            )
            // Picking an entry reports that set's id and closes the menu.
            ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                sets.forEach { s ->
                    DropdownMenuItem(text = { Text(s.name) }, onClick = {
                        onSetSelected(s.id)
                        expanded.value = false
                    })
                }
            }
        }
        Text(
            "После сбора произойдёт переход на выбранный набор",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // Preset strings are #RRGGBB; a click hands the string to onColorChange unchanged.
            val presets = listOf("#FFC107", "#4CAF50", "#2196F3", "#9C27B0", "#F44336", "#FF9800")
            presets.forEach { hex ->
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(parseColorOrDefault(hex))
                        .clickable { onColorChange(hex) }
                )
            }
        }

        // hexEdit keeps the user's last TextFieldValue, cursor included, across recompositions
        // that would otherwise lose it.
        val hexEdit = remember { mutableStateOf(TextFieldValue(colorHex)) }
        // Rebuilt whenever colorHex changes. If the new hex equals what the user typed, their text
        // and selection are kept; if a preset or the slider changed it, the new text replaces it
        // with the cursor at the end.
        val hexText = remember(colorHex) {
            mutableStateOf(
                if (hexEdit.value.text == colorHex) hexEdit.value
                else TextFieldValue(colorHex, TextRange(colorHex.length))
            )
        }
        OutlinedTextField(
            value = hexText.value,
            onValueChange = { hexText.value = it; hexEdit.value = it; onColorChange(it.text) },
            label = { Text("HEX (#AARRGGBB)") },
            prefix = { Box(Modifier.size(18.dp).clip(CircleShape).background(parseColorOrDefault(hexText.value.text))) },
            singleLine = true
        )

        // Reset from the parsed colour's alpha on every recomposition, so the slider follows
        // colorHex rather than its own drags.
        val transparency = remember(colorHex) { mutableStateOf(1f) }
        transparency.value = parseColorOrDefault(colorHex).alpha
        Slider(
            value = transparency.value,
            onValueChange = { a ->
                val c = parseColorOrDefault(colorHex)
                onColorChange(colorToHex(c.copy(alpha = a)))
            },
            valueRange = 0f..1f
        )
        Text(
            "Прозрачность цвета жетона",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall
        )

        // Float settings are truncated to whole numbers for editing and sent back as Float.
        IntNumberField("Ширина (dp)", width.toInt()) { onWidthChange(it.toFloat()) }
        IntNumberField("Отступ (dp)", margin.toInt()) { onMarginChange(it.toFloat()) }
        IntNumberField("Таймаут (сек)", timeout.toInt()) { onTimeoutChange(it.toFloat()) }
        Text(
            "Время блокировки нажатий после выделения жетона",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall
        )

        IntNumberField("Количество", count) { onCountChange(it) }

        Button(onClick = onDone) { Text("Готово") }
    }
}

@Composable
private fun NumberField(label: String, value: Float, onValue: (Float) -> Unit) {
    val text = value.toString()
    OutlinedTextField(
        value = text,
        onValueChange = { s -> s.toFloatOrNull()?.let(onValue) },
        label = { Text(label) },
        singleLine = true
    )
}

/**
 * Local text is re-seeded whenever value changes. Non-digits are stripped, so "12a" becomes "12"
 * and reports 12. An empty field reports nothing and stays empty until value changes.
 */
@Composable
private fun IntNumberField(label: String, value: Int, onValue: (Int) -> Unit) {
    val state = remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = state.value,
        onValueChange = { s ->
            val digits = s.filter { it.isDigit() }
            state.value = digits
            digits.toIntOrNull()?.let(onValue)
        },
        label = { Text(label) },
        singleLine = true
    )
}

/**
 * android.graphics.Color.parseColor accepts #RRGGBB and #AARRGGBB; anything it rejects becomes the
 * opaque fallback, which is the same colour as the first preset.
 */
private fun parseColorOrDefault(hex: String): Color {
    return try {
        Color(android.graphics.Color.parseColor(hex))
    } catch (_: Exception) {
        Color(0xFFFFC107)
    }
}

private fun colorToHex(color: Color): String {
    // Each channel is scaled to 0..255, truncated and clamped, then written as uppercase
    // #AARRGGBB, a form parseColorOrDefault reads back. For example, alpha 1.0 gives FF.
    val a = (color.alpha * 255).toInt().coerceIn(0, 255)
    val r = (color.red * 255).toInt().coerceIn(0, 255)
    val g = (color.green * 255).toInt().coerceIn(0, 255)
    val b = (color.blue * 255).toInt().coerceIn(0, 255)
    return "#%02X%02X%02X%02X".format(a, r, g, b)
}
