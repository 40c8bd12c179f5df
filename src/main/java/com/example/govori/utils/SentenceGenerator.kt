/*
 * Turns a selection of cards into a spoken phrase. It reuses a phrase stored in local history for
 * the same card combination when one qualifies. Otherwise it asks a backend for a generated
 * sentence, through SyncService when present or else ApiService, and falls back to the card names
 * joined by spaces. Each path that speaks first inserts a history row through recordLocalHistory,
 * queues that row for sync when an outbox is given, and then hands the text to
 * speakWithConfiguredVoice, which tries backend-synthesized audio before local TTS. Callers follow
 * progress through the optional callbacks, and onComplete is invoked from playback completion or
 * on an early exit that speaks nothing.
 */
package com.example.govori.utils

import android.util.Log

import com.example.govori.api.ApiService
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.domain.model.Card
import com.example.govori.messenger.ConversationCompose
import com.example.govori.messenger.withConversation
import com.example.govori.network.SyncService
import com.example.govori.network.generateSentence
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.presentation.history.selectReusableHistoryPhrase
import com.example.govori.services.Analytics

/**
 * Holds no state of its own; every DAO, service and callback is passed in on each call.
 */
object SentenceGenerator {
    
    /**
     * The selectedSetLocalId is preferred over selectedSetId when both are given, and setting
     * useAiPhraseGeneration to false skips every network generation call.
     */
    suspend fun processSelected(
        selectedCards: List<Card>,
        dao: CommunicatorHistoryDao,
        groupId: Int,
        apiService: ApiService,
        ttsHelper: TtsHelper,
        syncService: SyncService? = null,
        selectedSetId: Int? = null,
        selectedSetLocalId: Int? = null,
        outbox: OutboxDispatcher? = null,
        conversation: ConversationCompose? = null,
        useAiPhraseGeneration: Boolean = true,
        onAudioPlaybackEvent: ((AudioPlaybackEvent) -> Unit)? = null,
        onPhraseGenerationNotice: ((PhraseGenerationNotice) -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        // An empty selection returns before analytics, history or speech, but onComplete is still
        // invoked.
        if (selectedCards.isEmpty()) {
            onComplete?.invoke()
            return
        }

        // Buckets only; words are never logged.
        Analytics.report(
            Analytics.Event.PHRASE_SPOKEN,
            mapOf(
                "cards" to Analytics.bucket(selectedCards.size),
                // Distinguish a dialogue turn from a communicator phrase.
                "source" to if (conversation != null) "dialogue" else "communicator",
            ),
        )

        val selectedWordsList = selectedCards.map { it.name }
        val selectedWordsLabel = selectedWordsList.joinToString(" ")
        // The same key is rebuilt in recordLocalHistory, so rows saved here can be found by later
        // lookups for the same cards.
        val historyComboKey = buildHistoryComboKey(
            selectedCards.map { card ->
                HistoryComboCard(
                    id = card.id,
                    name = card.name
                )
            }
        )
        
        // 1. Check History first
        var foundInHistory: CommunicatorHistoryEntity? = null

        // An empty key skips the DAO lookup, which leaves foundInHistory null and sends the flow
        // on to generation.
        if (historyComboKey.isNotEmpty()) {
            val rows = dao.getHistoryByComboKey(groupId, historyComboKey)
            foundInHistory = selectReusableHistoryPhrase(rows)
        }
        
        // Rows are marked as pending local sync only when both a sync service and an outbox exist.
        val usePendingOutboxSync = syncService != null && outbox != null

        // A history hit still inserts a new row, and that row copies the LLM and manual-edit flags
        // of the reused phrase.
        if (foundInHistory != null) {
            val phrase = foundInHistory.text
            val localSetId = selectedSetLocalId ?: selectedSetId
            val historyId = recordLocalHistory(
                dao = dao,
                groupId = groupId,
                selectedCards = selectedCards,
                text = phrase,
                selectedSetId = localSetId,
                isLlmGenerated = foundInHistory.isLlmGenerated,
                isManuallyEdited = foundInHistory.isManuallyEdited,
                localPending = usePendingOutboxSync,
                conversation = conversation
            )
            // The Long row id is narrowed with toInt before it is queued; with no outbox, nothing
            // is queued.
            outbox?.enqueueHistorySync(historyId.toInt())

            speakWithConfiguredVoice(
                text = phrase,
                selectedCards = selectedCards,
                syncService = syncService,
                ttsHelper = ttsHelper,
                onAudioPlaybackEvent = onAudioPlaybackEvent
            ) {
                onComplete?.invoke()
            }
            // Runs after speakWithConfiguredVoice returns, while completion itself is reported
            // through the trailing callback.
            Log.d("SentenceLogic", "Found phrase in history: $phrase")
            return
        }

        Log.d("SentenceLogic", "Phrase not in history for combo: $historyComboKey")

        // Three outcomes: AI disabled gives null, a SyncService failure becomes null through
        // getOrNull, and otherwise the ApiService result is used as returned.
        val response = if (!useAiPhraseGeneration) {
            null
        } else if (syncService != null) {
            syncService.generateSentence(selectedWordsList).getOrNull()
        } else {
            apiService.generateSentence(selectedWordsList)
        }
        val sentence = response?.effectiveText
        if (response == null || sentence.isNullOrBlank() || response.isFallbackResponse) {
            val localFallbackPhrase = response?.effectiveText?.takeIf { it.isNotBlank() } ?: selectedWordsLabel
            // Card names that are all empty join into spaces only, so the phrase is blank and
            // nothing is saved or spoken.
            if (localFallbackPhrase.isBlank()) {
                onComplete?.invoke()
                return
            }
            // The quota notice is sent only when the backend answered with its fallback flag, and
            // it carries the backend's message.
            if (response != null && response.isFallbackResponse && onPhraseGenerationNotice != null) {
                onPhraseGenerationNotice(
                    PhraseGenerationNotice(
                        type = PhraseGenerationNoticeType.BACKEND_QUOTA_FALLBACK,
                        message = response.message
                    )
                )
            }
            // Tokens are spent only when AI generation was requested and no response came back;
            // backend-flagged fallbacks and disabled AI are not charged here.
            if (response == null && useAiPhraseGeneration) {
                val localFallbackAllowed = spendLocalPhraseFallbackTokens(
                    syncService = syncService,
                    outbox = outbox,
                    selectedCards = selectedCards,
                    text = localFallbackPhrase,
                    reason = "backend_unavailable"
                )
                // A refused spend ends the flow with a notice and onComplete, and nothing is
                // recorded or spoken.
                if (!localFallbackAllowed) {
                    onPhraseGenerationNotice?.invoke(
                        PhraseGenerationNotice(
                            type = PhraseGenerationNoticeType.LOCAL_FALLBACK_BLOCKED
                        )
                    )
                    onComplete?.invoke()
                    return
                }
            }
            Log.w("SentenceLogic", "API failed, fallback to simple phrase")
            val localSetId = selectedSetLocalId ?: selectedSetId
            // Fallback rows are stored as not LLM-generated, even when the text came from a
            // backend fallback response.
            val historyId = recordLocalHistory(
                dao = dao,
                groupId = groupId,
                selectedCards = selectedCards,
                text = localFallbackPhrase,
                selectedSetId = localSetId,
                isLlmGenerated = false,
                isManuallyEdited = false,
                localPending = usePendingOutboxSync,
                conversation = conversation
            )
            outbox?.enqueueHistorySync(historyId.toInt())
            speakWithConfiguredVoice(
                text = localFallbackPhrase,
                selectedCards = selectedCards,
                syncService = syncService,
                ttsHelper = ttsHelper,
                onAudioPlaybackEvent = onAudioPlaybackEvent
            ) {
                onComplete?.invoke()
            }
            return
        }
        Log.d("SentenceLogic", "Got sentence from API: $sentence")

        // Save to history
        val localSetId = selectedSetLocalId ?: selectedSetId
        // By this point sentence is known to be non-null and non-blank, and the row is marked
        // LLM-generated.
        val historyId = recordLocalHistory(
            dao = dao,
            groupId = groupId,
            selectedCards = selectedCards,
            text = sentence,
            selectedSetId = localSetId,
            isLlmGenerated = true,
            isManuallyEdited = false,
            localPending = usePendingOutboxSync,
            conversation = conversation
        )
        outbox?.enqueueHistorySync(historyId.toInt())

        speakWithConfiguredVoice(
            text = sentence,
            selectedCards = selectedCards,
            syncService = syncService,
            ttsHelper = ttsHelper,
            onAudioPlaybackEvent = onAudioPlaybackEvent
        ) {
            onComplete?.invoke()
        }
    }

    private suspend fun speakWithConfiguredVoice(
        text: String,
        selectedCards: List<Card>,
        syncService: SyncService?,
        ttsHelper: TtsHelper,
        onAudioPlaybackEvent: ((AudioPlaybackEvent) -> Unit)? = null,
        onComplete: (() -> Unit)? = null
    ) {
        // Backend audio is attempted only when a sync service exists and reports Yandex speech as
        // enabled; otherwise the text goes straight to local TTS.
        if (syncService?.isYandexSpeechEnabled() == true) {
            onAudioPlaybackEvent?.invoke(
                AudioPlaybackEvent(
                    stage = AudioPlaybackStage.PREPARING_BACKEND_AUDIO,
                    text = text
                )
            )
            // The card ids go along with the text, and each progress report becomes a DOWNLOADING
            // event with its byte counts; any failure becomes null.
            val response = syncService
                .synthesizeYandexAudio(
                    text,
                    null,
                    selectedCards.map { it.id },
                    false,
                    { progress ->
                        onAudioPlaybackEvent?.invoke(
                            AudioPlaybackEvent(
                                stage = AudioPlaybackStage.DOWNLOADING_BACKEND_AUDIO,
                                text = text,
                                downloadedBytes = progress.downloadedBytes,
                                totalBytes = progress.totalBytes
                            )
                        )
                    }
                )
                .getOrNull()
            val audioUrl = response?.url
            // A missing response or a blank URL skips backend playback and falls through to local
            // TTS.
            if (response != null && !audioUrl.isNullOrBlank()) {
                onAudioPlaybackEvent?.invoke(
                    AudioPlaybackEvent(
                        stage = AudioPlaybackStage.PLAYING_BACKEND_AUDIO,
                        text = text
                    )
                )
                // A playback failure reported through onFailed still speaks the text locally from
                // inside that callback, then emits IDLE and completes.
                val played = ttsHelper.playAudioUrl(
                    url = audioUrl,
                    label = text,
                    voice = response.voice,
                    onComplete = {
                        onAudioPlaybackEvent?.invoke(
                            AudioPlaybackEvent(
                                stage = AudioPlaybackStage.IDLE,
                                text = text
                            )
                        )
                        onComplete?.invoke()
                    },
                    onFailed = {
                        onAudioPlaybackEvent?.invoke(
                            AudioPlaybackEvent(
                                stage = AudioPlaybackStage.FALLING_BACK_TO_LOCAL_TTS,
                                text = text
                            )
                        )
                        ttsHelper.speak(text) {
                            onAudioPlaybackEvent?.invoke(
                                AudioPlaybackEvent(
                                    stage = AudioPlaybackStage.IDLE,
                                    text = text
                                )
                            )
                            onComplete?.invoke()
                        }
                    }
                )
                // When playback started, completion is left to the callbacks above, so returning
                // here avoids speaking the text twice.
                if (played) {
                    return
                }
            }
            // Reached when synthesis failed, the URL was missing, or playAudioUrl returned false.
            onAudioPlaybackEvent?.invoke(
                AudioPlaybackEvent(
                    stage = AudioPlaybackStage.FALLING_BACK_TO_LOCAL_TTS,
                    text = text
                )
            )
        }

        // Local speech emits IDLE before onComplete, as the backend path does.
        ttsHelper.speak(text) {
            onAudioPlaybackEvent?.invoke(
                AudioPlaybackEvent(
                    stage = AudioPlaybackStage.IDLE,
                    text = text
                )
            )
            onComplete?.invoke()
        }
    }

    /**
     * Returns whether local fallback text may be spoken. With no sync service there is nothing to
     * bill, so it returns true.
     */
    private suspend fun spendLocalPhraseFallbackTokens(
        syncService: SyncService?,
        outbox: OutboxDispatcher?,
        selectedCards: List<Card>,
        text: String,
        reason: String
    ): Boolean {
        if (syncService == null) return true

        val payload = mapOf(
            "text" to text,
            "card_ids" to selectedCards.map { it.id },
            "words" to selectedCards.map { it.name },
            "reason" to reason
        )
        // The billing reason is fixed, while the caller's reason travels inside the payload along
        // with the text, card ids and names.
        val spendResult = syncService.spendLocalBillingTokens(
            reason = "phrase_generation",
            payload = payload
        )

        // Any billing failure blocks the fallback and is logged without the payload.
        spendResult.exceptionOrNull()?.let { error ->
            Log.w("SentenceLogic", "Local phrase generation blocked by billing: ${error.message}")
            return false
        }

        // The failure case has already returned, so getOrThrow yields the spend value here.
        val spend = spendResult.getOrThrow()
        // The usage event is queued for sync only when an outbox exists; the spend is allowed
        // either way.
        if (outbox != null) {
            outbox.enqueueBillingUsageSync(spend.usageEventId)
        }
        return true
    }

    /**
     * Builds a history row for the spoken text, tags it with the conversation, and returns the id
     * given back by insertHistory.
     */
    private suspend fun recordLocalHistory(
        dao: CommunicatorHistoryDao,
        groupId: Int,
        selectedCards: List<Card>,
        text: String,
        selectedSetId: Int?,
        isLlmGenerated: Boolean,
        isManuallyEdited: Boolean,
        localPending: Boolean,
        conversation: ConversationCompose? = null
    ): Long {
        // Timestamps are in whole seconds since the epoch, and both creation and update use the
        // same value.
        val now = System.currentTimeMillis() / 1000
        // More than one card makes the row a phrase; a single card makes it a card row. For
        // example, ids 4 and 9 give type "phrase", isPhrase true and cardIdsCsv "4,9".
        val historyEntity = CommunicatorHistoryEntity(
            groupId = groupId,
            setId = selectedSetId,
            type = if (selectedCards.size > 1) "phrase" else "card",
            isPhrase = selectedCards.size > 1,
            isLlmGenerated = isLlmGenerated,
            isManuallyEdited = isManuallyEdited,
            text = text,
            cardIdsCsv = selectedCards.joinToString(",") { it.id.toString() },
            createdAt = now,
            updatedAt = now,
            localPending = localPending,
            comboKey = buildHistoryComboKey(
                selectedCards.map { card ->
                    HistoryComboCard(
                        id = card.id,
                        name = card.name
                    )
                }
            )
        )
        // Stamp the dialogue origin on the row before inserting it.
        return dao.insertHistory(historyEntity.withConversation(conversation))
    }

    /**
     * Byte counts keep their default of zero except on DOWNLOADING_BACKEND_AUDIO events, which
     * carry the reported progress.
     */
    data class AudioPlaybackEvent(
        val stage: AudioPlaybackStage,
        val text: String,
        val downloadedBytes: Long = 0,
        val totalBytes: Long = 0
    )

    /**
     * Backend audio moves through preparing, downloading and playing; the local fallback stage can
     * follow any of them, and IDLE marks finished speech.
     */
    enum class AudioPlaybackStage {
        IDLE,
        PREPARING_BACKEND_AUDIO,
        DOWNLOADING_BACKEND_AUDIO,
        PLAYING_BACKEND_AUDIO,
        FALLING_BACK_TO_LOCAL_TTS
    }

    /**
     * A message is set only for the quota fallback notice, which takes it from the backend
     * response.
     */
    data class PhraseGenerationNotice(
        val type: PhraseGenerationNoticeType,
        val message: String? = null
    )

    /**
     * The quota notice means the backend supplied fallback text, and the blocked notice means
     * billing refused the local fallback.
     */
    enum class PhraseGenerationNoticeType {
        BACKEND_QUOTA_FALLBACK,
        LOCAL_FALLBACK_BLOCKED
    }
}
