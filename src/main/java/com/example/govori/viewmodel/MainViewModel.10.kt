package com.example.govori.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.domain.model.Card
import com.example.govori.messenger.LocalVirtualInterlocutor
import com.example.govori.messenger.resolveMessageVoice
import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.ui.screens.CardSortMethod
import com.example.govori.ui.screens.SelectedCardsDisplayPosition
import com.example.govori.ui.screens.SelectedCardsDisplayVisibility
import com.example.govori.ui.theme.ThemeMode
import com.example.govori.utils.CardUsageTime
import com.example.govori.utils.SentenceGenerator
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    private fun speakConversationPhrase(
        phrase: String,
        senderProfileId: Int?,
        cardIds: List<Int>
    ) {
        // An empty phrase returns before anything runs, so the last voice stays unchanged and
        // nothing is played.
        if (phrase.isEmpty()) return
        val voices = conversationVoices.value
        val voice = resolveMessageVoice(
            voices?.of(senderProfileId),
            syncService.isYandexSpeechEnabled()
        )
        // The voice is recorded before playback is launched, so readers see it even while the
        // phrase is still queued or playing.
        _lastConversationVoice.value = voice
        // False when there is no sender, when the active group has no local interlocutor, or when
        // the sender is a different profile.
        val isMine = senderProfileId?.let {
            LocalVirtualInterlocutor.ids(prefs.activeGroupId)?.interlocutorProfileId == it
        } ?: false
        viewModelScope.launch {
            playConversationPhrase(voice, phrase, cardIds, isMine)
        }
    }

    val cardClickBehavior = _cardClickBehavior.asStateFlow()
    val selectedCardsPosition = _selectedCardsPosition.asStateFlow()
    val selectedCardsVisibility = _selectedCardsVisibility.asStateFlow()
    val themeMode = _themeMode.asStateFlow()
    val removeCardOnSecondClick = _removeCardOnSecondClick.asStateFlow()
    val closeCategoryOnCardSelection = _closeCategoryOnCardSelection.asStateFlow()
    val clearSelectedCardsOnPlay = _clearSelectedCardsOnPlay.asStateFlow()
    val showCategoryNavigationPanel = _showCategoryNavigationPanel.asStateFlow()
    val showStatusBar = _showStatusBar.asStateFlow()
    val showNavigationBar = _showNavigationBar.asStateFlow()
    val selectedCards = _selectedCards.asStateFlow()
    val showAllCards = _showAllCards.asStateFlow()
    /**
     * Exposed straight from prefs with no local copy, so its value comes from prefs alone.
     */
    val activeSetIdFlow = prefs.activeSetIdFlow
    val cardWidthDp = _cardWidthDp.asStateFlow()
    val categoryWidthDp = _categoryWidthDp.asStateFlow()
    val patternLock = _patternLock.asStateFlow()
    val cardSortMethod = _cardSortMethod.asStateFlow()
    val requirePatternForAdmin = _requirePatternForAdmin.asStateFlow()

    @Deprecated("Use SettingsViewModel.onCardClickBehaviorChanged()")
    fun onCardClickBehaviorChanged(newBehavior: CardClickBehavior) {
        // Each deprecated setter updates the in-memory flow first, then persists the same value to
        // prefs.
        _cardClickBehavior.value = newBehavior
        prefs.setCardClickBehavior(newBehavior)
    }

    @Deprecated("Use SettingsViewModel.onSelectedCardsPositionChanged()")
    fun onSelectedCardsPositionChanged(newPosition: SelectedCardsDisplayPosition) {
        _selectedCardsPosition.value = newPosition
        prefs.setSelectedCardsPosition(newPosition)
    }

    @Deprecated("Use SettingsViewModel.onSelectedCardsVisibilityChanged()")
    fun onSelectedCardsVisibilityChanged(newVisibility: SelectedCardsDisplayVisibility) {
        _selectedCardsVisibility.value = newVisibility
        prefs.setSelectedCardsVisibility(newVisibility)
    }

    @Deprecated("Use SettingsViewModel.onThemeModeChanged()")
    fun onThemeModeChanged(newTheme: ThemeMode) {
        _themeMode.value = newTheme
        prefs.setThemeMode(newTheme)
    }

    @Deprecated("Use SettingsViewModel.onRemoveCardOnSecondClickChanged()")
    fun onRemoveCardOnSecondClickChanged(newValue: Boolean) {
        _removeCardOnSecondClick.value = newValue
        prefs.setRemoveCardOnSecondClick(newValue)
    }

    @Deprecated("Use SettingsViewModel.onCloseCategoryOnCardSelectionChanged()")
    fun onCloseCategoryOnCardSelectionChanged(newValue: Boolean) {
        _closeCategoryOnCardSelection.value = newValue
        prefs.setCloseCategoryOnCardSelection(newValue)
    }

    @Deprecated("Use SettingsViewModel.onClearSelectedCardsOnPlayChanged()")
    fun onClearSelectedCardsOnPlayChanged(newValue: Boolean) {
        _clearSelectedCardsOnPlay.value = newValue
        prefs.setClearSelectedCardsOnPlay(newValue)
    }

    @Deprecated("Use SettingsViewModel.onShowCategoryNavigationPanelChanged()")
    fun onShowCategoryNavigationPanelChanged(newValue: Boolean) {
        _showCategoryNavigationPanel.value = newValue
        prefs.setShowCategoryNavigationPanel(newValue)
    }

    @Deprecated("Use SettingsViewModel.onShowStatusBarChanged()")
    fun onShowStatusBarChanged(newValue: Boolean) {
        _showStatusBar.value = newValue
        prefs.setShowStatusBar(newValue)
    }

    @Deprecated("Use SettingsViewModel.onShowNavigationBarChanged()")
    fun onShowNavigationBarChanged(newValue: Boolean) {
        _showNavigationBar.value = newValue
        prefs.setShowNavigationBar(newValue)
    }

    /**
     * Unlike the other settings, this is never persisted and resets with the ViewModel.
     */
    fun setShowAllCards(showAll: Boolean) {
        _showAllCards.value = showAll
    }

    @Deprecated("Use SettingsViewModel.setCardWidthDp()")
    fun setCardWidthDp(newValue: Float) {
        _cardWidthDp.value = newValue
        prefs.setCardWidthDp(newValue)
    }

    @Deprecated("Use SettingsViewModel.setCategoryWidthDp()")
    fun setCategoryWidthDp(newValue: Float) {
        _categoryWidthDp.value = newValue
        prefs.setCategoryWidthDp(newValue)
    }

    /**
     * The flow is updated before the preference write, so observers see the new pattern even if
     * the write is slow.
     */
    fun updatePatternLock(pattern: List<Int>) {
        _patternLock.value = pattern
        prefs.setPatternLock(pattern)
    }

    @Deprecated("Use SettingsViewModel.onCardSortMethodChanged()")
    fun onCardSortMethodChanged(newMethod: CardSortMethod) {
        // Only the custom order is stored, whatever method is passed.
        _cardSortMethod.value = CardSortMethod.CUSTOM_ORDER
        prefs.setCardSortMethod(CardSortMethod.CUSTOM_ORDER)
    }

    @Deprecated("Use SettingsViewModel.onRequirePatternForAdminChanged()")
    fun onRequirePatternForAdminChanged(newValue: Boolean) {
        _requirePatternForAdmin.value = newValue
        prefs.setRequirePatternForAdmin(newValue)
    }

    fun playSelected() {
        viewModelScope.launch {
            val localSetId = prefs.activeSetId
            // setId stays null when no set is active or the local set row is missing; localSetId
            // is still passed on its own.
            val activeSetBackendId = localSetId?.let { setDao.getById(it)?.backendId }
            // The selected list is read once when the coroutine starts, so later selection changes
            // do not affect this run.
            SentenceGenerator.processSelected(
                selectedCards = _selectedCards.value,
                historyDao = historyDao,
                groupId = prefs.activeGroupId,
                apiService = apiService,
                ttsHelper = ttsHelper,
                syncService = syncService,
                setId = activeSetBackendId,
                localSetId = localSetId,
                outbox = outbox,
                conversationPath = conversationCompose.current,
                useAiPhraseGeneration = prefs.useAiPhraseGeneration,
                onComplete = {
                    if (prefs.clearSelectedCardsOnPlay) {
                        _selectedCards.value = emptyList()
                    }
                }
            )
        }
    }

    fun setSelectedCards(list: List<Card>) {
        _selectedCards.value = list
    }

    fun trackCardUsage(cardId: Int) {
        viewModelScope.launch {
            // Usage time comes from CardUsageTime rather than the clock used by the move methods.
            val now = CardUsageTime.nowSeconds()
            cardDao.incrementUsage(cardId, now)
        }
    }

    fun moveCardUp(cardId: Int) {
        viewModelScope.launch {
            // Whole seconds since the epoch, so two moves within the same second get equal values.
            val newTimestamp = System.currentTimeMillis() / 1000
            cardDao.updateSortOrderByTimestamp(cardId, newTimestamp)
        }
    }

    fun moveCardDown(cardId: Int) {
        viewModelScope.launch {
            // A negated timestamp moves the card down instead of up.
            val newTimestamp = -(System.currentTimeMillis() / 1000)
            cardDao.updateSortOrderByTimestamp(cardId, newTimestamp)
        }
    }

}
