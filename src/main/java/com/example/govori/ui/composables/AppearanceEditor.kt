/*
 * Edits a card or category appearance value through chips and a slider. It never keeps state of
 * its own: each control passes a modified copy of the incoming value to onAppearanceChange. The
 * caller must feed the result back for the selection and the border label to update.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Colour presets, a reset to the inherited style, and the border width (0–8 dp) of a card or
 * category. A preset sets the classes and drops any explicit colours, which would otherwise win.
 */
@Composable
internal fun AppearanceEditor(
    appearance: AppearanceValue,
    onAppearanceChange: (AppearanceValue) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Оформление", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selected only when neither an explicit background colour nor a class is set. Its
            // click clears all four colour fields.
            FilterChip(
                selected = appearance.bgColor == null && appearance.bgClass == null,
                onClick = { onAppearanceChange(appearance.copy(bgColor = null, bgClass = null, textColor = null, textClass = null)) },
                label = { Text("По умолчанию") },
                modifier = Modifier.testTag("appearancePreset_default")
            )
            // A preset is selected when no explicit background colour is set and its background
            // class matches. Text colour and text class are not checked, so a matching background
            // alone marks the chip.
            appearancePresets.forEach { preset ->
                FilterChip(
                    selected = appearance.bgColor == null && appearance.bgClass == preset.bgClass,
                    onClick = {
                        onAppearanceChange(
                            appearance.copy(bgColor = null, bgClass = preset.bgClass, textColor = null, textClass = preset.textClass)
                        )
                    },
                    label = { Text(preset.label) },
                    modifier = Modifier.testTag("appearancePreset_${preset.bgClass}")
                )
            }
        }
        // Shows the stored integer width, not the slider's raw float.
        Text("Рамка: ${appearance.borderWidth} dp", style = MaterialTheme.typography.bodyMedium)
        // The range 0 to 8 with 7 steps gives nine stops, one per whole dp. roundToInt turns a
        // float such as 2.9999 into 3 before it is stored.
        Slider(
            value = appearance.borderWidth.toFloat(),
            onValueChange = { onAppearanceChange(appearance.copy(borderWidth = it.roundToInt())) },
            valueRange = 0f..8f,
            steps = 7,
            modifier = Modifier.testTag("appearanceBorderSlider")
        )
    }
}
