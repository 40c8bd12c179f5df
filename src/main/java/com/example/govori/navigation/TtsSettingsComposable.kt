package com.example.govori.navigation

import android.speech.tts.Voice
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.presentation.viewmodel.AudioCacheUiState
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.presentation.viewmodel.VoicePreviewUiState
import com.example.govori.ui.screens.TtsSettingsScreen
import com.example.govori.viewmodel.MainViewModel

internal class TtsSettingsComposable(
    private val mainViewModel: MainViewModel,
    private val settingsViewModel: SettingsViewModel,
    private val selectedVoiceName: State<String>,
    private val navController: NavHostController,
    private val availableVoices: State<List<Voice>>,
    private val cardsVoiceProvider: State<String>,
    private val cardsYandexVoice: State<String>,
    private val voicePreview: State<VoicePreviewUiState>,
    private val audioCache: State<AudioCacheUiState>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Seeded from the sync service's cached config so the screen renders at once; the launched
        // effect replaces it when a fresh fetch succeeds.
        val billingConfig = remember { mutableStateOf(mainViewModel.syncService.getCachedBillingConfig()) }
        val billingStatus = remember { mutableStateOf(mainViewModel.syncService.getCachedActiveBillingStatus()) }
        // Starts false, so until the server answers the screen uses the local token balance
        // instead of the cached status.
        val billingStatusFresh = remember { mutableStateOf(false) }
        // Keyed on Unit, so the fetch runs once per entry into the composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            mainViewModel.syncService.getBillingConfig()
                .onSuccess { billingConfig.value = it }
            // Logged-out users still get the billing config, but no status request is made and the
            // local balance stays in use.
            if (!mainViewModel.prefs.isLoggedIn()) {
                return@LaunchedEffect
            }
            // A failed request yields null, which marks the status as not fresh so the cached
            // value is ignored.
            val freshStatus = mainViewModel.syncService.getFreshActiveBillingStatus().getOrNull()
            if (freshStatus != null) {
                billingStatus.value = freshStatus
                billingStatusFresh.value = true
            } else {
                billingStatusFresh.value = false
            }
        }
        TtsSettingsScreen(
            availableVoices = availableVoices.value,
            selectedVoiceName = selectedVoiceName.value,
            cardsVoiceProvider = cardsVoiceProvider.value,
            cardsYandexVoice = cardsYandexVoice.value,
            voicePreviewState = voicePreview.value,
            audioCacheState = audioCache.value,
            // Without a fresh server status, fall back to the locally known token balance
            billingUiState = buildTtsBillingUiState(
                config = billingConfig.value,
                status = billingStatus.value.takeIf { billingStatusFresh.value },
                fallbackRemaining = mainViewModel.syncService.getLocalBillingTokenBalance()
                    .takeUnless { billingStatusFresh.value }
            ),
            onVoiceSelect = { voice ->
                if (mainViewModel.ttsHelper.selectVoice(voice)) {
                    // The choice is recorded only when the TTS helper accepts the voice, keeping
                    // the stored name in step with the engine.
                    settingsViewModel.updateBrowserVoice(voice.name)
                }
            },
            onVoiceDemo = { voice -> mainViewModel.ttsHelper.playDemo(voice) },
            onSaveBrowserVoice = {
                settingsViewModel.saveBrowserVoice(selectedVoiceName.value)
            },
            onSaveYandexVoice = { settingsViewModel.saveYandexVoice(it) },
            onPreviewYandexVoice = { voiceName, previewText ->
                settingsViewModel.previewYandexVoice(voiceName, previewText) { url ->
                    mainViewModel.ttsHelper.playAudioUrl(url)
                }
            },
            onBack = { navController.popBackStack() }
        )
    }
}
