package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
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

import com.example.govori.utils.DeviceVoiceOption
import com.example.govori.utils.Strings
import com.example.govori.utils.VoiceGender
import com.example.govori.utils.voiceIdentity

/**
 * A device voice: tapping the row selects it, the play button speaks a demo with it. The second
 * line tells the gender (or the language's default voice) and whether it needs the internet.
 */
@Composable
fun VoiceItem(
    voice: DeviceVoiceOption,
    isCurrent: Boolean,
    onVoiceSelectedAction: () -> Unit,
    onPlayDemoAction: () -> Unit,
) {
    val name = voiceIdentity(voice.voice.name)
    val kind = when {
        voice.localeDefault -> stringResource(Strings.Tts.voiceLocaleDefault)
        voice.gender == VoiceGender.MALE -> stringResource(Strings.Tts.voiceGenderMale)
        voice.gender == VoiceGender.FEMALE -> stringResource(Strings.Tts.voiceGenderFemale)
        else -> null
    }
    val details = when {
        kind == null && voice.networkOnly -> stringResource(Strings.Tts.networkRequired)
        kind == null -> stringResource(Strings.Tts.localVoice)
        else -> stringResource(
            Strings.Tts.voiceInfoFormat,
            kind,
            stringResource(if (voice.networkOnly) Strings.Tts.networkRequired else Strings.Tts.localVoiceShort)
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = isCurrent, role = Role.RadioButton, onClick = onVoiceSelectedAction)
            .testTag("ttsDeviceVoice_$name")
            .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = isCurrent, onClick = null)
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyLarge)
            Text(
                details,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        IconButton(
            onClick = onPlayDemoAction,
            modifier = Modifier.testTag("ttsDeviceVoiceDemo_$name")
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = stringResource(Strings.Tts.playDemoDesc))
        }
    }
}
