package com.example.govori.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.data.CardDao
import com.example.govori.data.CommunicatorHistoryDao
import com.example.govori.data.SetDao
import com.example.govori.messenger.buildRepeatedHistory
import com.example.govori.messenger.canRepeatHistory
import com.example.govori.network.MigrationProgress
import com.example.govori.network.StatsData
import com.example.govori.network.SyncProgress
import com.example.govori.network.SyncService
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.utils.AudioRecorder
import com.example.govori.utils.CardUsageTime
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.TtsHelper
import com.example.govori.utils.playConfiguredSpeech
import com.example.govori.utils.recordCardUsage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val cardDao: CardDao,
    private val setDao: SetDao,
    private val historyDao: CommunicatorHistoryDao,
    private val prefs: PrefsManager,
    private val audioRecorder: AudioRecorder,
    private val ttsHelper: TtsHelper,
    private val syncService: SyncService?,
    private val audioDir: File,
    private val outbox: OutboxDispatcher
) : ViewModel() {

    /**
     * Background sync runs here rather than in viewModelScope. SupervisorJob keeps one failing
     * child from cancelling the others, and the callbacks run on the main thread.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val backgroundSyncRunning = AtomicBoolean(false)
    /**
     * Without syncService, these flows keep their initial values.
     */
    val syncProgress: StateFlow<SyncProgress> = syncService?.syncProgress ?: MutableStateFlow(SyncProgress())
    val migrationProgress: StateFlow<MigrationProgress> = syncService?.migrationProgress ?: MutableStateFlow(MigrationProgress())


    /**
     * Озвучивает сохраненный текст истории без повторного добавления записи.
     * Если включена речь Yandex, пытается проиграть её аудио, иначе использует системный TTS.
     */
    fun playHistoryText(text: String, cardIds: List<Int>) {
        val spokenText = text.trim()
        if (spokenText.isEmpty()) return

        viewModelScope.launch {
            playConfiguredSpeech(
                yandexEnabled = syncService!!.isYandexSpeechEnabled(),
                { historyPlaybackBlock(spokenText, cardIds) },
                playYandex = { url, onStart, onComplete ->
                    ttsHelper.playAudioUrl(url, spokenText, onStart = onStart, onComplete = onComplete)
                },
                speakLocal = { onStart ->
                    ttsHelper.speak(spokenText, onStart = onStart)
                }
            )
        }
    }

    private var lastRepeatedMessage: Pair<Int, Long> = 0 to 0L

    /**
     * Повторяет сообщение из истории Коммуникатора новой записью, ставит её в очередь синхронизации
     * и учитывает использование карточек. Повтор того же сообщения в течение 1,5 с игнорируется.
     */
    fun repeatHistoryMessage(historyId: Int) {
        if (historyId <= 0) return
        val now = System.currentTimeMillis()
        val (previousId, previousAt) = lastRepeatedMessage
        // A repeat of the same id is dropped within 1.5 s. For example, id 5 at t=1000 ms and
        // again at 2400 ms is ignored, but at 2500 ms it is accepted. A dropped repeat does not
        // move the timestamp.
        if (previousId == historyId && now - previousAt < 1_500L) return
        // The timestamp is stored before the coroutine starts, so quick double taps are dropped
        // before any database work.
        lastRepeatedMessage = historyId to now

        viewModelScope.launch {
            val source = historyDao.getHistoryById(historyId) ?: return@launch
            if (!canRepeatHistory(source)) return@launch
            val repeated = buildRepeatedHistory(source)
            // The outbox is given the id of the new row, not the source row.
            val newHistoryId = historyDao.insertHistory(repeated).toInt()
            outbox.enqueueHistorySync(newHistoryId)

            // All cards in one repeat share a single usage time.
            val usedAt = CardUsageTime.nowSeconds()
            // Blank or non-numeric entries are skipped, so "3, 7,,x" records cards 3 and 7. A
            // duplicated id is recorded once for each occurrence.
            source.cardIdsCsv.split(',')
                .mapNotNull { it.trim().toIntOrNull() }
                .forEach { cardId ->
                    recordCardUsage(cardDao, setDao, outbox, cardId, prefs.getActiveSetId(), usedAt)
                }
        }
    }

    fun toggleCardInSet(cardId: Int) {
        viewModelScope.launch {
            val activeSet = prefs.getActiveSetId() ?: return@launch
            val current = setDao.getSetIdsForCard(cardId).toMutableList()
            if (activeSet in current) {
                current.remove(activeSet)
            } else {
                current.add(activeSet)
            }
            setDao.updateCardSets(cardId, current)
        }
    }

    /**
     * Фоновая синхронизация: отправляет очередь исходящих, обновляет статистику и загружает данные с сервера.
     * Повторный запрос, пока синхронизация уже идёт, игнорируется.
     */
    fun syncInBackground(
        onStatsUpdate: (StatsData) -> Unit = {},
        onComplete: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Only one background sync runs at a time; the flag is cleared in the finally block, so a
        // failed or thrown sync does not block later requests.
        if (!backgroundSyncRunning.compareAndSet(false, true)) {
            Log.d("MainViewModel", "Background sync already running, ignoring repeated request")
            return
        }
        applicationScope.launch {
            try {
                Log.d("MainViewModel", "Starting background sync...")

                // Сначала отправляем очередь исходящих, затем загружаем статистику
                outbox.flushNow()

                // A failed stats request does not stop the data sync. With no syncService, the
                // result is null and onError receives "Unknown sync error".
                val statsResult = syncService?.getUserStats()
                if (statsResult?.isSuccess == true) {
                    statsResult.getOrNull()?.let { stats ->
                        onStatsUpdate(stats)
                        Log.d("MainViewModel", "Stats updated successfully")
                    }
                }

                val result = syncService?.syncDataFromServer()
                if (result?.isSuccess == true) {
                    Log.d("MainViewModel", "Background sync completed successfully")
                    onComplete()
                } else {
                    val error = result?.exceptionOrNull()?.message ?: "Unknown sync error"
                    Log.e("MainViewModel", "Background sync failed: $error")
                    onError(error)
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Background sync error", e)
                onError(e.message ?: "Unknown error")
            } finally {
                backgroundSyncRunning.set(false)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling stops any running sync, and its finally block still clears the flag.
        applicationScope.coroutineContext.cancel()
    }

    private companion object
}
