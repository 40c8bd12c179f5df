/*
 * Renders the top of the speech settings list: a title, two notes, one row each for Android TTS
 * and Yandex, then a divider. draftProvider decides which row shows as selected, by holding
 * "browser" or "yandex". Choosing a row writes that value into the draft first and then calls the
 * matching callback.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.govori.utils.Strings

@Composable
internal fun LazyItemScope.TtsSettingsHeaderItem(
    draftProvider: MutableState<String>,
    draftYandexVoice: MutableState<String>,
    onUseBrowserProvider: () -> Unit,
    onYandexVoiceSave: (String) -> Unit
) {
    Text(
        text = stringResource(Strings.Tts.voiceSource),
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
        style = MaterialTheme.typography.headlineSmall
    )
    Text(
        text = stringResource(Strings.Tts.voiceSourceNote),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
    Text(
        text = stringResource(Strings.Tts.voiceAutoSaveNote),
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .testTag("ttsAutoSaveNote"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    ProviderRow(
        title = stringResource(Strings.Tts.androidTtsProvider),
        note = stringResource(Strings.Tts.androidTtsProviderNote),
        selected = draftProvider.value == "browser",
        tag = "ttsProviderBrowser"
    ) {
        // The draft changes before the callback runs, so the row reads as selected on the next
        // recomposition.
        draftProvider.value = "browser"
        onUseBrowserProvider()
    }
    ProviderRow(
        title = stringResource(Strings.Tts.yandexProvider),
        note = stringResource(Strings.Tts.yandexProviderNote),
        selected = draftProvider.value == "yandex",
        tag = "ttsProviderYandex",
        onSelect = {
            draftProvider.value = "yandex"
            onYandexVoiceSave(draftYandexVoice.value)
        }
    )
    HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
}
