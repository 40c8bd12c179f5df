package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.example.govori.utils.Strings

/**
 * A server (Yandex) voice: tapping the row chooses and saves it, the play button previews it.
 * While a preview loads, the button shows progress and takes no taps.
 */
@Composable
fun YandexVoiceItem(
    voice: YandexVoiceOption,
    isSelected: Boolean,
    isPreviewing: Boolean,
    onSelectVoice: () -> Unit,
    onPlayDemo: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = isSelected, role = Role.RadioButton, onClick = onSelectVoice)
            .testTag("ttsYandexVoice_${voice.value}")
            .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = isSelected, onClick = null)
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(voice.label, style = MaterialTheme.typography.bodyLarge)
            Text(
                voice.lang,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        IconButton(
            onClick = onPlayDemo,
            enabled = !isPreviewing,
            modifier = Modifier.testTag("ttsYandexVoicePreview_${voice.value}")
        ) {
            if (isPreviewing) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.Filled.PlayArrow, contentDescription = stringResource(Strings.Tts.playDemoDesc))
            }
        }
    }
}
