/*
 * Keeps the settings screen's state, with one MutableStateFlow per preference, seeded from
 * PrefsManager and exposed read-only to the UI. Each update method sets the flow, then writes the
 * preference. Settings shared with the server are then sent as a ConfigPatchPayload through
 * syncService, and a patch that fails is handed to the outbox to be queued. Two collectors started
 * at init re-read the group-scoped preferences whenever the active group id or the group config
 * revision emits. Voice preview and audio cache figures come from syncService, and the width and
 * spacing setters clamp their input and write the card and category values together.
 */
package com.example.govori.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.network.SyncService
import com.example.govori.outbox.ConfigPatchPayload
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.outbox.toConfigPushChange
import com.example.govori.ui.screens.BackButtonType
import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.ui.screens.CardSortMethod
import com.example.govori.ui.screens.SelectedCardsDisplayPosition
import com.example.govori.ui.screens.SelectedCardsDisplayVisibility
import com.example.govori.ui.theme.ThemeMode
import com.example.govori.utils.PrefsManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * prefsManager supplies every initial flow value and receives every local write; syncService
 * handles pushes, preview synthesis and cache stats; outbox only receives patches whose push did
 * not succeed.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    internal val prefsManager: PrefsManager,
    private val syncService: SyncService,
    private val outbox: OutboxDispatcher
) : ViewModel() {

    companion object {
        /**
         * Used when the stored Yandex voice is null and when a caller passes a blank voice name,
         * so the Yandex voice flow never holds null or blank input.
         */
        const val DEFAULT_YANDEX_VOICE = "filipp"
        /**
         * Default text spoken by previewYandexVoice when the caller gives no previewText.
         */
        private const val DEFAULT_VOICE_PREVIEW_TEXT = "Привет! Это демо озвучивания."
    }

    /**
     * Each flow is seeded once here, at construction; later only the flows listed in
     * reloadGroupScopedSettings are refreshed from prefs, so this one changes only through
     * updateThemeMode.
     */
    private val _themeMode = MutableStateFlow(prefsManager.themeMode)
    val themeMode: StateFlow<ThemeMode> = _themeMode.asStateFlow()

    private val _cardClickBehavior = MutableStateFlow(prefsManager.cardClickBehavior)
    val cardClickBehavior: StateFlow<CardClickBehavior> = _cardClickBehavior.asStateFlow()

    private val _removeCardOnSecondClick = MutableStateFlow(prefsManager.removeCardOnSecondClick)
    val removeCardOnSecondClick: StateFlow<Boolean> = _removeCardOnSecondClick.asStateFlow()

    private val _closeCategoryOnCardSelection = MutableStateFlow(prefsManager.closeCategoryOnCardSelection)
    val closeCategoryOnCardSelection: StateFlow<Boolean> = _closeCategoryOnCardSelection.asStateFlow()

    private val _clearSelectedCardsOnPlay = MutableStateFlow(prefsManager.clearSelectedCardsOnPlay)
    val clearSelectedCardsOnPlay: StateFlow<Boolean> = _clearSelectedCardsOnPlay.asStateFlow()

    private val _useAiPhraseGeneration = MutableStateFlow(prefsManager.useAiPhraseGeneration)
    val useAiPhraseGeneration: StateFlow<Boolean> = _useAiPhraseGeneration.asStateFlow()

    private val _cardsVoiceProvider = MutableStateFlow(prefsManager.cardsVoiceProvider)
    val cardsVoiceProvider: StateFlow<String> = _cardsVoiceProvider.asStateFlow()

    /**
     * The stored voice may be null; falling back to the default keeps the exposed type a non-null
     * String.
     */
    private val _cardsYandexVoice = MutableStateFlow(
        prefsManager.cardsYandexVoice ?: DEFAULT_YANDEX_VOICE
    )
    val cardsYandexVoice: StateFlow<String> = _cardsYandexVoice.asStateFlow()

    private val _communicatorTgEnabled = MutableStateFlow(prefsManager.communicatorTgEnabled)
    val communicatorTgEnabled: StateFlow<Boolean> = _communicatorTgEnabled.asStateFlow()

    private val _communicatorTgBotToken = MutableStateFlow(prefsManager.communicatorTgBotToken)
    val communicatorTgBotToken: StateFlow<String> = _communicatorTgBotToken.asStateFlow()

    private val _communicatorTgChatIds = MutableStateFlow(prefsManager.communicatorTgChatIds)
    val communicatorTgChatIds: StateFlow<List<String>> = _communicatorTgChatIds.asStateFlow()

    /**
     * Changed only by previewYandexVoice; it starts as the default state, with no message and no
     * loading.
     */
    private val _voicePreview = MutableStateFlow(VoicePreviewUiState())
    val voicePreview: StateFlow<VoicePreviewUiState> = _voicePreview.asStateFlow()

    /**
     * Holds default figures until the first refreshAudioCacheStats coroutine finishes.
     */
    private val _audioCache = MutableStateFlow(AudioCacheUiState())
    val audioCache: StateFlow<AudioCacheUiState> = _audioCache.asStateFlow()

    private val _selectedCardsPosition = MutableStateFlow(prefsManager.selectedCardsPosition)
    val selectedCardsPosition: StateFlow<SelectedCardsDisplayPosition> = _selectedCardsPosition.asStateFlow()

    private val _selectedCardsVisibility = MutableStateFlow(prefsManager.selectedCardsVisibility)
    val selectedCardsVisibility: StateFlow<SelectedCardsDisplayVisibility> = _selectedCardsVisibility.asStateFlow()

    private val _showCategoriesOnMain = MutableStateFlow(prefsManager.showCategoriesOnMain)
    val showCategoriesOnMain: StateFlow<Boolean> = _showCategoriesOnMain.asStateFlow()

    private val _showDisabledCards = MutableStateFlow(prefsManager.showDisabledCards)
    val showDisabledCards: StateFlow<Boolean> = _showDisabledCards.asStateFlow()

    private val _cardsScrollByScreen = MutableStateFlow(prefsManager.cardsScrollByScreen)
    val cardsScrollByScreen: StateFlow<Boolean> = _cardsScrollByScreen.asStateFlow()

    private val _backButtonType = MutableStateFlow(prefsManager.backButtonType)
    val backButtonType: StateFlow<BackButtonType> = _backButtonType.asStateFlow()

    private val _showCategoryNavigationPanel = MutableStateFlow(prefsManager.showCategoryNavigationPanel)
    val showCategoryNavigationPanel: StateFlow<Boolean> = _showCategoryNavigationPanel.asStateFlow()

    private val _showStatusBar = MutableStateFlow(prefsManager.showStatusBar)
    val showStatusBar: StateFlow<Boolean> = _showStatusBar.asStateFlow()

    private val _showNavigationBar = MutableStateFlow(prefsManager.showNavigationBar)
    val showNavigationBar: StateFlow<Boolean> = _showNavigationBar.asStateFlow()

    private val _cardWidthDp = MutableStateFlow(prefsManager.cardWidthDp)
    val cardWidthDp: StateFlow<Float> = _cardWidthDp.asStateFlow()

    private val _categoryWidthDp = MutableStateFlow(prefsManager.categoryWidthDp)
    val categoryWidthDp: StateFlow<Float> = _categoryWidthDp.asStateFlow()

    private val _cardSpacingH = MutableStateFlow(prefsManager.cardSpacingH)
    val cardSpacingH: StateFlow<Float> = _cardSpacingH.asStateFlow()

    private val _cardSpacingV = MutableStateFlow(prefsManager.cardSpacingV)
    val cardSpacingV: StateFlow<Float> = _cardSpacingV.asStateFlow()

    private val _categorySpacingH = MutableStateFlow(prefsManager.categorySpacingH)
    val categorySpacingH: StateFlow<Float> = _categorySpacingH.asStateFlow()

    private val _categorySpacingV = MutableStateFlow(prefsManager.categorySpacingV)
    val categorySpacingV: StateFlow<Float> = _categorySpacingV.asStateFlow()

    /**
     * Initializers and init blocks run in declaration order, so this block runs before the flows
     * declared below it exist; it is only sound because the launched coroutine touches just
     * _audioCache, which is declared above, and viewModelScope's immediate dispatcher may run that
     * coroutine at once.
     */
    init {
        refreshAudioCacheStats()
    }

    private val _selectedCardsSizeDp = MutableStateFlow(prefsManager.selectedCardsSizeDp)
    val selectedCardsSizeDp: StateFlow<Float> = _selectedCardsSizeDp.asStateFlow()

    private val _cardSortMethod = MutableStateFlow(prefsManager.cardSortMethod)
    val cardSortMethod: StateFlow<CardSortMethod> = _cardSortMethod.asStateFlow()

    /**
     * Stored as a list of ints; when pushed it is sent as one comma-joined string.
     */
    private val _patternLock = MutableStateFlow(prefsManager.patternLock)
    val patternLock: StateFlow<List<Int>> = _patternLock.asStateFlow()

    private val _requirePatternForAdmin = MutableStateFlow(prefsManager.requirePatternForAdmin)
    val requirePatternForAdmin: StateFlow<Boolean> = _requirePatternForAdmin.asStateFlow()

    /**
     * Each emission from either flow triggers a full re-read; the collectors run until
     * viewModelScope is cancelled, and both may fire for the same group change, which only repeats
     * the same reads.
     */
    init {
        viewModelScope.launch {
            prefsManager.activeGroupIdFlow.collect {
                reloadGroupScopedSettings()
            }
        }
        viewModelScope.launch {
            prefsManager.groupConfigRevisionFlow.collect {
                reloadGroupScopedSettings()
            }
        }
    }

    /**
     * Re-reads only the group-scoped settings; theme, removeCardOnSecondClick, selected-cards
     * position and visibility, back button type, navigation panel, status bar and navigation bar
     * keep the values they had at construction or from their last update. The Yandex voice uses
     * the same null fallback as at construction.
     */
    internal fun reloadGroupScopedSettings() {
        _cardClickBehavior.value = prefsManager.cardClickBehavior
        _useAiPhraseGeneration.value = prefsManager.useAiPhraseGeneration
        _cardsVoiceProvider.value = prefsManager.cardsVoiceProvider
        _cardsYandexVoice.value = prefsManager.cardsYandexVoice ?: DEFAULT_YANDEX_VOICE
        _communicatorTgEnabled.value = prefsManager.communicatorTgEnabled
        _communicatorTgBotToken.value = prefsManager.communicatorTgBotToken
        _communicatorTgChatIds.value = prefsManager.communicatorTgChatIds
        _showCategoriesOnMain.value = prefsManager.showCategoriesOnMain
        _showDisabledCards.value = prefsManager.showDisabledCards
        _cardsScrollByScreen.value = prefsManager.cardsScrollByScreen
        _closeCategoryOnCardSelection.value = prefsManager.closeCategoryOnCardSelection
        _clearSelectedCardsOnPlay.value = prefsManager.clearSelectedCardsOnPlay
        _cardSortMethod.value = prefsManager.cardSortMethod
        _patternLock.value = prefsManager.patternLock
        _requirePatternForAdmin.value = prefsManager.requirePatternForAdmin
        _cardWidthDp.value = prefsManager.cardWidthDp
        _categoryWidthDp.value = prefsManager.categoryWidthDp
        _cardSpacingH.value = prefsManager.cardSpacingH
        _cardSpacingV.value = prefsManager.cardSpacingV
        _categorySpacingH.value = prefsManager.categorySpacingH
        _categorySpacingV.value = prefsManager.categorySpacingV
        _selectedCardsSizeDp.value = prefsManager.selectedCardsSizeDp
    }

    /**
     * Stays on the device: the flow and the preference are written, but nothing is pushed or
     * queued.
     */
    fun updateThemeMode(newTheme: ThemeMode) {
        viewModelScope.launch {
            _themeMode.value = newTheme
            prefsManager.themeMode = newTheme
        }
    }

    /**
     * The flow is set before the preference and the push, so the UI reflects the choice even if
     * the push later fails and the patch is queued instead; the enum is sent as its sync string.
     */
    fun updateCardClickBehavior(newBehavior: CardClickBehavior) {
        viewModelScope.launch {
            _cardClickBehavior.value = newBehavior
            prefsManager.cardClickBehavior = newBehavior
            syncConfigPatchOrQueue(
                ConfigPatchPayload(clickCardBehavior = newBehavior.toSyncValue())
            )
        }
    }

    fun updateShowDisabledCards(newValue: Boolean) {
        viewModelScope.launch {
            _showDisabledCards.value = newValue
            prefsManager.showDisabledCards = newValue
            syncConfigPatchOrQueue(ConfigPatchPayload(showDisabledCards = newValue))
        }
    }

    fun updateCardsScrollByScreen(newValue: Boolean) {
        viewModelScope.launch {
            _cardsScrollByScreen.value = newValue
            prefsManager.cardsScrollByScreen = newValue
            syncConfigPatchOrQueue(ConfigPatchPayload(cardsScrollByScreen = newValue))
        }
    }

    /**
     * Stays on the device and is not re-read on group change, so it carries over between groups.
     */
    fun updateRemoveCardOnSecondClick(newValue: Boolean) {
        viewModelScope.launch {
            _removeCardOnSecondClick.value = newValue
            prefsManager.removeCardOnSecondClick = newValue
        }
    }

    fun updateCloseCategoryOnCardSelection(newValue: Boolean) {
        viewModelScope.launch {
            _closeCategoryOnCardSelection.value = newValue
            prefsManager.closeCategoryOnCardSelection = newValue
            syncConfigPatchOrQueue(ConfigPatchPayload(closeCategoryOnCardSelection = newValue))
        }
    }

    fun updateClearSelectedCardsOnPlay(newValue: Boolean) {
        viewModelScope.launch {
            _clearSelectedCardsOnPlay.value = newValue
            prefsManager.clearSelectedCardsOnPlay = newValue
            syncConfigPatchOrQueue(ConfigPatchPayload(clearSelectedCardsOnPlay = newValue))
        }
    }

    fun updateUseAiPhraseGeneration(newValue: Boolean) {
        viewModelScope.launch {
            _useAiPhraseGeneration.value = newValue
            prefsManager.useAiPhraseGeneration = newValue
            syncConfigPatchOrQueue(ConfigPatchPayload(useAiPhraseGeneration = newValue))
        }
    }

    /**
     * Same as saveBrowserVoice with an explicit name.
     */
    fun updateBrowserVoice(voiceName: String) {
        saveBrowserVoice(voiceName)
    }

    /**
     * The default argument reads the stored browser voice at call time. A null name leaves the
     * stored browser voice as it is, while the provider still switches to browser; the Yandex
     * voice flow is untouched, so switching back keeps the earlier Yandex choice.
     */
    fun saveBrowserVoice(voiceName: String? = prefsManager.cardsBrowserVoice) {
        viewModelScope.launch {
            _cardsVoiceProvider.value = "browser"
            prefsManager.cardsVoiceProvider = "browser"
            if (voiceName != null) {
                prefsManager.cardsBrowserVoice = voiceName
            }
            syncConfigPatchOrQueue(
                ConfigPatchPayload(cardsVoiceProvider = "browser", cardsBrowserVoice = voiceName)
            )
        }
    }

    /**
     * Unlike the other setters, the flows and prefs are written on the calling thread before
     * anything is launched, so a read right after the call sees the new provider and voice.
     * Example: "  " is blank and becomes the default voice, while " x " is not blank and is kept
     * as it is, spaces included.
     */
    fun saveYandexVoice(voiceName: String) {
        val normalizedVoice = voiceName.ifBlank { DEFAULT_YANDEX_VOICE }
        _cardsVoiceProvider.value = "yandex"
        _cardsYandexVoice.value = normalizedVoice
        prefsManager.cardsVoiceProvider = "yandex"
        prefsManager.cardsYandexVoice = normalizedVoice
        viewModelScope.launch {
            syncConfigPatchOrQueue(
                ConfigPatchPayload(cardsVoiceProvider = "yandex", cardsVoice = normalizedVoice)
            )
            // Runs only after the push or the queueing has finished, and starts a separate
            // coroutine for the stats.
            refreshAudioCacheStats()
        }
    }

    /**
     * Plays a sample without saving anything: the provider and voice flows are untouched. The
     * voice name gets the same blank-to-default rule as saveYandexVoice.
     */
    fun previewYandexVoice(
        voiceName: String,
        previewText: String = DEFAULT_VOICE_PREVIEW_TEXT,
        playAudioUrl: (String) -> Boolean
    ) {
        val normalizedVoice = voiceName.ifBlank { DEFAULT_YANDEX_VOICE }
        viewModelScope.launch {
            _voicePreview.value = VoicePreviewUiState(isLoading = true, voiceName = normalizedVoice)
            // A success counts only when the response URL is non-blank and playAudioUrl returns
            // true; a null or blank URL, or a false return, ends in the error state, and a failed
            // result shows the exception message or a fixed fallback.
            syncService.synthesizeYandexAudio(previewText, normalizedVoice, emptyList(), true).fold(
                onSuccess = { response ->
                    val previewUrl = response.url
                    if (!previewUrl.isNullOrBlank() && playAudioUrl(previewUrl)) {
                        _voicePreview.value = VoicePreviewUiState(
                            message = "Демо запущено"
                        )
                    } else {
                        _voicePreview.value = VoicePreviewUiState(
                            message = "Не удалось воспроизвести демо",
                            isError = true
                        )
                    }
                },
                onFailure = { error ->
                    _voicePreview.value = VoicePreviewUiState(
                        message = error.message ?: "Не удалось получить демо",
                        isError = true
                    )
                }
            )
            // Runs after every preview, whatever its outcome, so the cache figures reflect any
            // audio that synthesis may have added.
            refreshAudioCacheStats()
        }
    }

    fun updateCommunicatorTelegramSettings(
        enabled: Boolean,
        botToken: String,
        chatIds: List<String>
    ) {
        // Normalization runs on the caller's thread before launching. Example: chat ids [" 12",
        // "12 ", "", "34"] are trimmed, the blank one is dropped, and distinct keeps the first of
        // each, giving ["12", "34"].
        val normalizedToken = botToken.trim()
        val normalizedChatIds = chatIds.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        viewModelScope.launch {
            _communicatorTgEnabled.value = enabled
            _communicatorTgBotToken.value = normalizedToken
            _communicatorTgChatIds.value = normalizedChatIds
            prefsManager.communicatorTgEnabled = enabled
            prefsManager.communicatorTgBotToken = normalizedToken
            prefsManager.communicatorTgChatIds = normalizedChatIds
            // All three Telegram fields go out in one patch, so the server or the queue gets them
            // together rather than as separate changes.
            syncConfigPatchOrQueue(
                ConfigPatchPayload(
                    communicatorTgEnabled = enabled,
                    communicatorTgBotToken = normalizedToken,
                    communicatorTgChatIds = normalizedChatIds
                )
            )
        }
    }

    /**
     * Each call launches its own coroutine, so overlapping calls each overwrite the state and the
     * one that finishes last wins; the four stats fields are copied across unchanged.
     */
    fun refreshAudioCacheStats() {
        viewModelScope.launch {
            val stats = syncService.getAudioCacheStats()
            _audioCache.value = AudioCacheUiState(
                entryCount = stats.entryCount,
                sizeBytes = stats.sizeBytes,
                maxSizeBytes = stats.maxSizeBytes,
                maxAgeDays = stats.maxAgeDays
            )
        }
    }

    /**
     * Stays on the device and is not re-read on group change.
     */
    fun updateSelectedCardsPosition(newPosition: SelectedCardsDisplayPosition) {
        viewModelScope.launch {
            _selectedCardsPosition.value = newPosition
            prefsManager.selectedCardsPosition = newPosition
        }
    }

    fun updateSelectedCardsVisibility(newVisibility: SelectedCardsDisplayVisibility) {
        viewModelScope.launch {
            _selectedCardsVisibility.value = newVisibility
            prefsManager.selectedCardsVisibility = newVisibility
        }
    }

    fun updateShowCategoriesOnMain(newValue: Boolean) {
        viewModelScope.launch {
            _showCategoriesOnMain.value = newValue
            prefsManager.showCategoriesOnMain = newValue
            // The local name showCategoriesOnMain is sent under the patch field cardsInFolders.
            syncConfigPatchOrQueue(ConfigPatchPayload(cardsInFolders = newValue))
        }
    }

    /**
     * Stays on the device and is not re-read on group change.
     */
    fun updateBackButtonType(newType: BackButtonType) {
        viewModelScope.launch {
            _backButtonType.value = newType
            prefsManager.backButtonType = newType
        }
    }

    fun updateShowCategoryNavigationPanel(newValue: Boolean) {
        viewModelScope.launch {
            _showCategoryNavigationPanel.value = newValue
            prefsManager.showCategoryNavigationPanel = newValue
        }
    }

    fun updateShowStatusBar(newValue: Boolean) {
        viewModelScope.launch {
            _showStatusBar.value = newValue
            prefsManager.showStatusBar = newValue
        }
    }

    fun updateShowNavigationBar(newValue: Boolean) {
        viewModelScope.launch {
            _showNavigationBar.value = newValue
            prefsManager.showNavigationBar = newValue
        }
    }

    // Card and category width are kept in sync.
    fun updateCardWidthDp(newValue: Float) {
        viewModelScope.launch {
            // Clamps to 50..300 dp; for example, 40 becomes 50, 320 becomes 300 and 120 stays 120.
            // The same clamped value is then written to both card and category width, in the flows
            // and in prefs.
            val clamped = newValue.coerceIn(50f, 300f)
            _cardWidthDp.value = clamped
            _categoryWidthDp.value = clamped
            prefsManager.cardWidthDp = clamped
            prefsManager.categoryWidthDp = clamped
        }
    }

    /**
     * Category width follows card width: both are written together.
     */
    fun updateCategoryWidthDp(newValue: Float) {
        // Any category width request therefore also overwrites card width with the same clamped
        // value.
        updateCardWidthDp(newValue)
    }

    // Card and category spacing are kept in sync.
    fun updateCardSpacingH(newValue: Float) {
        viewModelScope.launch {
            // Clamps to 0..50; for example, -5 becomes 0 and 60 becomes 50. Horizontal spacing is
            // linked only between cards and categories, never to vertical spacing.
            val clamped = newValue.coerceIn(0f, 50f)
            _cardSpacingH.value = clamped
            _categorySpacingH.value = clamped
            prefsManager.cardSpacingH = clamped
            prefsManager.categorySpacingH = clamped
        }
    }

    // Card and category spacing are kept in sync.
    fun updateCardSpacingV(newValue: Float) {
        viewModelScope.launch {
            // Same 0..50 clamp and card/category linkage as the horizontal setter, applied to
            // vertical spacing.
            val clamped = newValue.coerceIn(0f, 50f)
            _cardSpacingV.value = clamped
            _categorySpacingV.value = clamped
            prefsManager.cardSpacingV = clamped
            prefsManager.categorySpacingV = clamped
        }
    }

    /**
     * Delegates, so category spacing can never be set apart from card spacing through this class.
     */
    fun updateCategorySpacingH(newValue: Float) {
        updateCardSpacingH(newValue)
    }

    fun updateCategorySpacingV(newValue: Float) {
        updateCardSpacingV(newValue)
    }

    fun updateSelectedCardsSizeDp(newValue: Float) {
        viewModelScope.launch {
            // Clamps to 50..150; for example, 200 becomes 150. Unlike width, this value is not
            // linked to any other setting and is not pushed.
            val clamped = newValue.coerceIn(50f, 150f)
            _selectedCardsSizeDp.value = clamped
            prefsManager.selectedCardsSizeDp = clamped
        }
    }

    fun updateCardSortMethod(newMethod: CardSortMethod) {
        viewModelScope.launch {
            _cardSortMethod.value = newMethod
            prefsManager.cardSortMethod = newMethod
            // Sent under the patch field cardsSort as the enum's sync string, for example
            // "custom_order".
            syncConfigPatchOrQueue(ConfigPatchPayload(cardsSort = newMethod.toSyncValue()))
        }
    }

    fun updatePatternLock(pattern: List<Int>) {
        viewModelScope.launch {
            _patternLock.value = pattern
            prefsManager.patternLock = pattern
            // The list is sent as a comma-joined string; for example, [1, 4, 7] becomes "1,4,7".
            syncConfigPatchOrQueue(ConfigPatchPayload(patternLock = pattern.joinToString(",")))
        }
    }

    fun updateRequirePatternForAdmin(newValue: Boolean) {
        viewModelScope.launch {
            _requirePatternForAdmin.value = newValue
            prefsManager.requirePatternForAdmin = newValue
            // Sent under the patch field patternLockEnabled rather than under the local name.
            syncConfigPatchOrQueue(ConfigPatchPayload(patternLockEnabled = newValue))
        }
    }

    /**
     * Each update call launches its own coroutine, so this outer coroutine only schedules them and
     * returns; the pushes run side by side with no set finishing order. Show disabled cards,
     * scroll by screen, back button type, voice settings, Telegram settings and spacing are left
     * as they are.
     */
    fun resetToDefaults() {
        viewModelScope.launch {
            updateThemeMode(ThemeMode.SYSTEM)
            updateCardClickBehavior(CardClickBehavior.PLAY_AUDIO)
            updateRemoveCardOnSecondClick(false)
            updateCloseCategoryOnCardSelection(false)
            updateClearSelectedCardsOnPlay(true)
            updateUseAiPhraseGeneration(true)
            updateSelectedCardsPosition(SelectedCardsDisplayPosition.BELOW_GRID)
            updateSelectedCardsVisibility(SelectedCardsDisplayVisibility.ALWAYS)
            updateShowCategoriesOnMain(true)
            updateShowCategoryNavigationPanel(true)
            updateShowStatusBar(true)
            updateShowNavigationBar(true)
            // 150f sets card and category width together.
            updateCardWidthDp(150f)
            updateSelectedCardsSizeDp(80f)
            updateCardSortMethod(CardSortMethod.CUSTOM_ORDER)
            // An empty list clears the stored pattern; it is pushed as the joined string of an
            // empty list, along with patternLockEnabled false from the next call.
            updatePatternLock(emptyList())
            updateRequirePatternForAdmin(false)
        }
    }

    // Convenience methods mapping to existing update functions
    fun onThemeModeChanged(newTheme: ThemeMode) = updateThemeMode(newTheme)
    /**
     * These aliases add no logic of their own, so any change to an update method's sync, clamping
     * or linkage applies through them too.
     */
    fun onCardClickBehaviorChanged(newBehavior: CardClickBehavior) = updateCardClickBehavior(newBehavior)
    fun onSelectedCardsPositionChanged(newPosition: SelectedCardsDisplayPosition) = updateSelectedCardsPosition(newPosition)
    fun onSelectedCardsVisibilityChanged(newVisibility: SelectedCardsDisplayVisibility) = updateSelectedCardsVisibility(newVisibility)
    fun onShowCategoriesOnMainChanged(newValue: Boolean) = updateShowCategoriesOnMain(newValue)
    fun onBackButtonTypeChanged(newType: BackButtonType) = updateBackButtonType(newType)
    fun onRemoveCardOnSecondClickChanged(newValue: Boolean) = updateRemoveCardOnSecondClick(newValue)
    fun onCloseCategoryOnCardSelectionChanged(newValue: Boolean) = updateCloseCategoryOnCardSelection(newValue)
    fun onClearSelectedCardsOnPlayChanged(newValue: Boolean) = updateClearSelectedCardsOnPlay(newValue)
    fun onUseAiPhraseGenerationChanged(newValue: Boolean) = updateUseAiPhraseGeneration(newValue)
    fun onShowCategoryNavigationPanelChanged(newValue: Boolean) = updateShowCategoryNavigationPanel(newValue)
    fun onCardSortMethodChanged(newMethod: CardSortMethod) = updateCardSortMethod(newMethod)
    fun onRequirePatternForAdminChanged(newValue: Boolean) = updateRequirePatternForAdmin(newValue)
    fun onShowStatusBarChanged(newValue: Boolean) = updateShowStatusBar(newValue)
    fun onShowNavigationBarChanged(newValue: Boolean) = updateShowNavigationBar(newValue)

    // Dimension setters
    fun setCardWidthDp(newValue: Float) = updateCardWidthDp(newValue)
    /**
     * Goes through updateCategoryWidthDp to updateCardWidthDp, so it also changes card width.
     */
    fun setCategoryWidthDp(newValue: Float) = updateCategoryWidthDp(newValue)
    fun setCardSpacingH(newValue: Float) = updateCardSpacingH(newValue)
    fun setCardSpacingV(newValue: Float) = updateCardSpacingV(newValue)
    fun setCategorySpacingH(newValue: Float) = updateCategorySpacingH(newValue)
    fun setCategorySpacingV(newValue: Float) = updateCategorySpacingV(newValue)
    fun setSelectedCardsSizeDp(newValue: Float) = updateSelectedCardsSizeDp(newValue)

    // Pushes the patch right away; on a failed result or any exception it is queued in the outbox
    private suspend fun syncConfigPatchOrQueue(payload: ConfigPatchPayload) {
        // Both a failed Result and a thrown exception, including one from building the patch, lead
        // to the same payload being queued; a successful push does nothing more, and no retry
        // happens here.
        try {
            val patch = payload.toConfigPushChange()
            val result = syncService.pushConfigPatch(patch)
            if (result.isFailure) {
                outbox.enqueueConfigPatch(payload)
            }
        } catch (e: Exception) {
            outbox.enqueueConfigPatch(payload)
        }
    }

    /**
     * The when is exhaustive over the enum, so adding a constant stops compilation here until it
     * is given a sync string.
     */
    private fun CardClickBehavior.toSyncValue(): String {
        return when (this) {
            CardClickBehavior.PLAY_AUDIO -> "play_audio"
            CardClickBehavior.ADD_TO_SELECTED -> "add_to_selected"
        }
    }

    /**
     * Same exhaustive mapping as above; these strings are the values written into the patch's
     * cardsSort field.
     */
    private fun CardSortMethod.toSyncValue(): String {
        return when (this) {
            CardSortMethod.USAGE_COUNT -> "usage_count"
            CardSortMethod.LAST_USED -> "last_used"
            CardSortMethod.CUSTOM_ORDER -> "custom_order"
        }
    }

}
