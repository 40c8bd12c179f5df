/*
 * Draws one Yandex voice row for a lazy-list index. Selection follows the shared draft-voice
 * state, and previewing follows the preview state. Remembered select and preview actions go to
 * YandexVoiceItem.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.govori.presentation.viewmodel.VoicePreviewUiState

class TtsYandexItemContent(
    private val items: List<YandexVoiceOption>,
    private val voicePreview: VoicePreviewUiState,
    private val draftYandexVoice: MutableState<String>,
    private val onYandexVoiceSave: (String) -> Unit,
    private val onPlayYandexPreview: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val option = items[index]
        // Reading draftYandexVoice.value inside this composable makes the row recompose whenever
        // the draft changes.
        val isSelected = option.value == draftYandexVoice.value
        // Only the voice whose preview is loading shows as previewing.
        val isPreviewing = voicePreview.isLoading && voicePreview.voiceName == option.value
        // Rebuilt only when the draft-state holder, the option or the save callback changes;
        // otherwise it is reused across recompositions.
        val onSelectVoice = remember(draftYandexVoice, option, onYandexVoiceSave) {
            YandexVoiceSelectAction(option, draftYandexVoice, onYandexVoiceSave)
        }
        val onPlayDemo = remember(onPlayYandexPreview, option) {
            YandexVoicePreviewAction(option, onPlayYandexPreview)
        }
        YandexVoiceItem(
            voice = option,
            isSelected = isSelected,
            isPreviewing = isPreviewing,
            onSelectVoice = onSelectVoice,
            onPlayDemo = onPlayDemo,
        )
    }
}
