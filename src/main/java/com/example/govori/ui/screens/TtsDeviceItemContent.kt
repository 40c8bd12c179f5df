/*
 * Draws one device-voice row for a lazy-list index: it picks the option, decides whether it is the
 * active voice, and hands remembered select and preview actions to VoiceItem.
 */
package com.example.govori.ui.screens

import android.speech.tts.Voice
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.govori.utils.DeviceVoiceOption
import com.example.govori.utils.voiceIdentity

class TtsDeviceItemContent(
    private val items: List<DeviceVoiceOption>,
    private val currentProvider: String,
    private val selectedVoiceName: String?,
    private val onVoiceSelected: (Voice) -> Unit,
    private val onPlayDemo: (Voice) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val voice = items[index]
        // No row is marked when the selection is null or the provider is anything other than
        // "browser"; names are compared through voiceIdentity.
        val isCurrent =
            currentProvider == "browser" &&
                selectedVoiceName != null &&
                voiceIdentity(selectedVoiceName) == voiceIdentity(voice.voice.name)
        // Keyed on the callback and the option, so recompositions reuse this action until either
        // one changes.
        val onVoiceSelectedAction = remember(onVoiceSelected, voice) {
            DeviceVoiceSelectAction(voice, onVoiceSelected)
        }
        val onPlayDemoAction = remember(onPlayDemo, voice) {
            DeviceVoicePreviewAction(voice, onPlayDemo)
        }
        VoiceItem(
            voice = voice,
            isCurrent = isCurrent,
            onVoiceSelectedAction = onVoiceSelectedAction,
            onPlayDemoAction = onPlayDemoAction,
        )
    }
}
