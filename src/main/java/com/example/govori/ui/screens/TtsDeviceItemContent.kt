package com.example.govori.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import com.example.govori.utils.DeviceVoiceOption
import com.example.govori.utils.voiceIdentity
import kotlin.jvm.internal.Lambda

class TtsDeviceItemContent(
    private val items: List<DeviceVoiceOption>,
    private val currentProvider: String,
    private val selectedVoiceName: String?,
    private val onVoiceSelected: (DeviceVoiceOption) -> Unit,
    private val onPlayDemo: (String) -> Unit,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed1: Int,
    ) {
        // Throws when the index is outside items.
        val voice = items[index]
        // Only the browser provider can mark a device voice current; names are compared by
        // voiceIdentity, and a null selection marks nothing.
        val isCurrent =
            currentProvider == "browser" &&
                selectedVoiceName != null &&
                selectedVoiceName.voiceIdentity() == voice.voice.name.voiceIdentity()
        // Remembered per voice and callback so the row's actions keep their identity across
        // recompositions.
        val onVoiceSelectedAction = remember(onVoiceSelected, voice) {
            TtsVoiceSelectAction(onVoiceSelected, voice)
        }
        val onPlayDemoAction = remember(onPlayDemo, voice) {
            TtsVoicePlayDemoAction(onPlayDemo, voice)
        }
        VoiceItem(
            voice = voice,
            isCurrent = isCurrent,
            onVoiceSelectedAction = onVoiceSelectedAction,
            onPlayDemoAction = onPlayDemoAction,
        )
    }
}
