/*
 * Keeps the ordered list of cards the user has picked, speaks them as a phrase, and exposes the
 * selection, audio progress and a warning message to the UI as read-only state flows. Every edit
 * to the selection clears the current warning and assigns a new list instead of mutating the old
 * one. playSelected records usage for the cards, passes them to SentenceGenerator.processSelected,
 * and turns its playback and notice callbacks into UI state. When playback completes, it resets
 * that state and may clear the selection. The remaining methods launch single DAO writes in
 * viewModelScope.
 */
package com.example.govori.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.govori.api.ApiService
import com.example.govori.data.CardDao
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.SetDao
import com.example.govori.domain.model.Card
import com.example.govori.messenger.ConversationComposeSession
import com.example.govori.messenger.shouldClearSelectionAfterPlay
import com.example.govori.network.SyncService
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.utils.CardUsageTime
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.SentenceGenerator
import com.example.govori.utils.SentenceGenerator.AudioPlaybackStage
import com.example.govori.utils.TtsHelper
import com.example.govori.utils.recordCardUsage

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class SelectedCardsViewModel @Inject constructor(
    private val cardDao: CardDao,
    private val historyDao: CommunicatorHistoryDao,
    private val setDao: SetDao,
    private val apiService: ApiService,
    private val ttsHelper: TtsHelper,
    private val prefs: PrefsManager,
    private val syncService: SyncService?,
    private val outbox: OutboxDispatcher,
    private val conversationCompose: ConversationComposeSession,
) : ViewModel() {

    /**
     * Each pair holds a private mutable flow and its public read-only view, so only this view
     * model can change the selection, playback progress or warning.
     */
    private val _selectedCards = MutableStateFlow<List<Card>>(emptyList())
    val selectedCards: StateFlow<List<Card>> = _selectedCards.asStateFlow()
    private val _audioPlayback = MutableStateFlow(AudioPlaybackUiState())
    val audioPlayback: StateFlow<AudioPlaybackUiState> = _audioPlayback.asStateFlow()
    private val _phraseGenerationWarning = MutableStateFlow<String?>(null)
    val phraseGenerationWarning: StateFlow<String?> = _phraseGenerationWarning.asStateFlow()
    /**
     * Holds the coroutine from the latest playSelected call so that a later call can see whether
     * it is still running.
     */
    private var playJob: Job? = null

    fun setSelectedCards(list: List<Card>) {
        _phraseGenerationWarning.value = null
        _selectedCards.value = list
    }

    fun addSelectedCard(card: Card) {
        _phraseGenerationWarning.value = null
        _selectedCards.value = _selectedCards.value + card
    }

    fun removeSelectedCard(card: Card) {
        _phraseGenerationWarning.value = null
        // Removes every element equal to the card, so duplicates from addSelectedCard, which does
        // not check for them, all go at once; for example, [A, B, A] without A becomes [B].
        _selectedCards.value = _selectedCards.value.filterNot { it == card }
    }

    fun toggleSelectedCard(card: Card) {
        // Matches by equality through contains, while selectCard matches by id, so a card with the
        // same id but other fields counts as unselected here.
        if (_selectedCards.value.contains(card)) removeSelectedCard(card) else addSelectedCard(card)
    }

    // Adds the card unless a card with the same id is already selected; then a second tap removes
    // it when removeOnSecondClick is on.
    fun selectCard(card: Card, removeOnSecondClick: Boolean) {
        val selected = _selectedCards.value.firstOrNull { it.id == card.id }
        if (selected != null) {
            if (removeOnSecondClick) removeSelectedCard(selected)
            return
        }
        addSelectedCard(card)
    }

    fun moveSelectedCard(fromIndex: Int, toIndex: Int) {
        val current = _selectedCards.value
        // An index outside the list makes this a no-op. For example, moving 0 to 2 in [A, B, C]
        // removes A to give [B, C], then inserts it at 2 to give [B, C, A].
        if (fromIndex !in current.indices || toIndex !in current.indices) return
        if (fromIndex == toIndex) return
        _phraseGenerationWarning.value = null
        val updated = current.toMutableList()
        val moved = updated.removeAt(fromIndex)
        updated.add(toIndex, moved)
        _selectedCards.value = updated
    }

    fun clearSelectedCards() {
        _phraseGenerationWarning.value = null
        _selectedCards.value = emptyList()
    }

    fun playSelected(onComplete: ((List<Card>) -> Unit)? = null) {
        // Playback can't overlap: a second call is ignored while a previous call is still running
        // or the current playback state is active.
        if (_audioPlayback.value.isActive || playJob?.isActive == true) return
        playJob = viewModelScope.launch {
            _phraseGenerationWarning.value = null
            val setId = prefs.activeSetId
            // The backend id of the active set is looked up locally. It is null when no set is
            // active, the set is not found, or the set has no backend id.
            val cloudId = setId?.let { id -> setDao.getById(id)?.backendId }
            // Snapshots the selection when playback starts, so edits made during playback change
            // neither what is spoken nor what onComplete receives.
            val cards = _selectedCards.value
            val session = conversationCompose.current
            try {
                // One timestamp is shared by all cards of this play.
                val usageTs = CardUsageTime.nowSeconds()
                cards.forEach { card ->
                    recordCardUsage(cardDao, setDao, outbox, card.id, setId, usageTs)
                }
                SentenceGenerator.processSelected(
                    selectedCards = cards,
                    dao = historyDao,
                    groupId = prefs.activeGroupId,
                    apiService = apiService,
                    ttsHelper = ttsHelper,
                    syncService = syncService,
                    selectedSetId = cloudId,
                    selectedSetLocalId = setId,
                    outbox = outbox,
                    conversation = session,
                    useAiPhraseGeneration = prefs.useAiPhraseGeneration,
                    onAudioPlaybackEvent = { playback ->
                        _audioPlayback.value = playback.toUiState()
                        if (playback.stage == AudioPlaybackStage.FALLING_BACK_TO_LOCAL_TTS) {
                            // The warning is set only at the local-TTS fallback stage; other
                            // stages leave any earlier warning as it is.
                            _phraseGenerationWarning.value =
                                "Яндекс-озвучка недоступна: использован локальный TTS без списания токенов."
                        }
                    },
                    onPhraseGenerationNotice = { notice ->
                        _phraseGenerationWarning.value = notice.toWarningMessage()
                    },
                ) {
                    // Runs when processSelected completes. It puts playback back to a fresh
                    // default state before the selection may be cleared and the caller is
                    // notified.
                    _audioPlayback.value = AudioPlaybackUiState()
                    // The decision depends on the user preference and on whether a conversation
                    // session existed when playback started.
                    if (shouldClearSelectionAfterPlay(prefs.clearSelectedCardsOnPlay, session != null)) {
                        _selectedCards.value = emptyList()
                    }
                    onComplete?.invoke(cards)
                }
            } catch (e: Exception) {
                // Resets playback progress before rethrowing, so the UI does not keep showing an
                // in-progress stage after a failure.
                _audioPlayback.value = AudioPlaybackUiState()
                throw e
            }
        }
    }

    /**
     * Unlike playSelected, no shared timestamp is passed here, and the active set id is read when
     * the coroutine runs.
     */
    fun trackCardUsage(cardId: Int) {
        viewModelScope.launch {
            recordCardUsage(cardDao, setDao, outbox, cardId, prefs.activeSetId)
        }
    }

    fun moveCardUp(cardId: Int) {
        viewModelScope.launch {
            // Passes the current time in milliseconds; moveCardDown passes the negated value
            // instead. How either value orders the cards is decided by the DAO.
            cardDao.updateSortOrderByTimestamp(cardId, System.currentTimeMillis())
        }
    }

    fun moveCardDown(cardId: Int) {
        viewModelScope.launch {
            cardDao.updateSortOrderByTimestamp(cardId, -System.currentTimeMillis())
        }
    }

    fun updateCardImage(cardId: Int, imagePath: String) {
        viewModelScope.launch {
            cardDao.updateCardImage(cardId, imagePath)
        }
    }

    fun updateCardThumb(cardId: Int, thumbPath: String) {
        viewModelScope.launch {
            cardDao.updateCardThumb(cardId, thumbPath)
        }
    }

    /**
     * Maps each stage one-to-one to a UI phase. Because the when is used as a value, a new stage
     * fails to compile until a branch is added here.
     */
    private fun SentenceGenerator.AudioPlaybackEvent.toUiState(): AudioPlaybackUiState {
        val uiStage = when (stage) {
            AudioPlaybackStage.IDLE -> AudioPlaybackPhase.Idle
            AudioPlaybackStage.PREPARING_BACKEND_AUDIO -> AudioPlaybackPhase.PreparingBackendAudio
            AudioPlaybackStage.DOWNLOADING_BACKEND_AUDIO -> AudioPlaybackPhase.DownloadingBackendAudio
            AudioPlaybackStage.PLAYING_BACKEND_AUDIO -> AudioPlaybackPhase.PlayingBackendAudio
            AudioPlaybackStage.FALLING_BACK_TO_LOCAL_TTS -> AudioPlaybackPhase.FallingBackToLocalTts
        }
        return AudioPlaybackUiState(
            phase = uiStage,
            text = text,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
        )
    }

    private fun SentenceGenerator.PhraseGenerationNotice.toWarningMessage(): String =
        when (type) {
            // Uses the backend's own message when it is not blank and otherwise falls back to the
            // fixed text.
            SentenceGenerator.PhraseGenerationNoticeType.BACKEND_QUOTA_FALLBACK ->
                message?.takeIf { it.isNotBlank() }
                    ?: "Токены закончились: использована локальная фраза без списания."
            SentenceGenerator.PhraseGenerationNoticeType.LOCAL_FALLBACK_BLOCKED ->
                "Недостаточно локальных токенов для генерации фразы."
        }
}
