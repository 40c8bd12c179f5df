/*
 * Renders the speech settings as one LazyColumn. The saved provider and Yandex voice come in as
 * parameters and are copied into draft states, which the header item can change. The Yandex
 * billing item and voice rows are composed only while the provider draft equals "yandex". The
 * audio cache item, the device voices title and the device voice rows are always present. Row
 * contents come from factory functions that are called with the item scope and an index. Every
 * change is reported through the callbacks.
 */
package com.example.govori.ui.screens

import android.speech.tts.Voice
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.govori.presentation.viewmodel.AudioCacheUiState
import com.example.govori.presentation.viewmodel.VoicePreviewUiState
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.utils.DeviceVoiceOption
import com.example.govori.utils.Strings
import com.example.govori.utils.buildDeviceVoiceCatalog

/**
 * Speech settings: the voice source (device or Yandex), the Yandex voices with their token notice
 * and previews, the audio cache line and the device's Russian voices with demos.
 */
@Composable
fun TtsSettingsScreen(
    availableVoices: List<Voice>,
    selectedVoiceName: String?,
    cardsVoiceProvider: String,
    cardsYandexVoice: String,
    voicePreviewState: VoicePreviewUiState,
    audioCacheState: AudioCacheUiState,
    billingUiState: TtsBillingUiState,
    onVoiceSelect: (Voice) -> Unit,
    onVoiceDemo: (Voice) -> Unit,
    onSaveBrowserVoice: () -> Unit,
    onSaveYandexVoice: (String) -> Unit,
    onPreviewYandexVoice: (String, String) -> Unit,
    onBack: () -> Unit,
) {
    // Drafts follow the saved values whenever those change, and show a tap at once before the
    // view model answers.
    val draftProvider = remember(cardsVoiceProvider) { mutableStateOf(cardsVoiceProvider) }
    // The Yandex voice draft follows the same rule as the provider draft. It is reset whenever
    // cardsYandexVoice changes.
    val draftYandexVoice = remember(cardsYandexVoice) { mutableStateOf(cardsYandexVoice) }
    // The device catalog is rebuilt only when a different availableVoices list arrives, not on
    // every recomposition.
    val deviceVoices: List<DeviceVoiceOption> = remember(availableVoices) {
        buildDeviceVoiceCatalog(availableVoices, "ru")
    }

    Scaffold(
        topBar = {
            GovoriTopBar(
                title = stringResource(Strings.Admin.settingsTts),
                onBack = onBack,
                backTestTag = "ttsSettingsBackButton"
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("ttsSettingsList")
        ) {
            item(key = "header") {
                // The header receives the MutableState objects themselves, not their values, so it
                // can update the drafts directly as well as call the save callbacks.
                TtsSettingsHeaderItem(
                    draftProvider = draftProvider,
                    draftYandexVoice = draftYandexVoice,
                    onUseBrowserProvider = onSaveBrowserVoice,
                    onYandexVoiceSave = onSaveYandexVoice
                )
            }
            // This reads the draft, not the saved value, so a tap on the Yandex option shows its
            // rows at once. A new cardsVoiceProvider value later replaces the draft.
            if (draftProvider.value == "yandex") {
                item(key = "billing") { YandexBillingWarningItem(billingUiState) }
                // The key and content-type helpers are built over the same yandexVoiceOptions list
                // as count. The key lambda casts each element to YandexVoiceOption and uses its
                // value. The content factory returns a function that is invoked with this item
                // scope and the index.
                items(
                    count = yandexVoiceOptions.size,
                    key = TtsItemsKey({ (it as YandexVoiceOption).value }, yandexVoiceOptions),
                    contentType = TtsItemsContentType(TtsItemsNullContentType, yandexVoiceOptions)
                ) { index ->
                    TtsYandexItemContent(
                        items = yandexVoiceOptions,
                        voicePreview = voicePreviewState,
                        draftYandexVoice = draftYandexVoice,
                        onYandexVoiceSave = onSaveYandexVoice,
                        onPlayYandexPreview = onPreviewYandexVoice
                    )(this, index)
                }
            }
            item(key = "audioCache") { AudioCacheStatsItem(audioCacheState, voicePreviewState) }
            item(key = "deviceVoicesTitle") {
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
                Text(
                    text = stringResource(Strings.Tts.russianVoices),
                    modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                    style = MaterialTheme.typography.titleMedium
                )
                // With an empty catalog, this notice sits inside the title item, and the device
                // rows below have a count of zero.
                if (deviceVoices.isEmpty()) {
                    Text(
                        text = stringResource(Strings.Tts.noRussianVoices),
                        modifier = Modifier
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .testTag("ttsNoDeviceVoices"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Device rows are keyed by voice name, so the names in the catalog must be unique.
            // Each row gets the provider draft and the saved selectedVoiceName.
            items(
                count = deviceVoices.size,
                key = TtsItemsKey2({ (it as DeviceVoiceOption).voice.name }, deviceVoices),
                contentType = TtsItemsContentType2(TtsItemsNullContentType, deviceVoices)
            ) { index ->
                TtsDeviceItemContent(
                    items = deviceVoices,
                    currentProvider = draftProvider.value,
                    selectedVoiceName = selectedVoiceName,
                    onVoiceSelected = onVoiceSelect,
                    onPlayDemo = onVoiceDemo
                )(this, index)
            }
        }
    }
}
