package com.example.govori.viewmodel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.data.CardDao
import com.example.govori.data.GroupIds
import com.example.govori.domain.model.Card
import com.example.govori.domain.repository.CardsRepository
import com.example.govori.domain.repository.SetsRepository
import com.example.govori.messenger.DialogueArasaacResult
import com.example.govori.messenger.DialogueCard
import com.example.govori.messenger.DialogueDictationCard
import com.example.govori.network.DictationCardDto
import com.example.govori.network.SyncService
import com.example.govori.network.downloadImageToFile
import com.example.govori.network.speechToText
import com.example.govori.services.Analytics
import com.example.govori.utils.InsertPosition
import com.example.govori.utils.PrefsManager
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(
    val cardDao: CardDao,
    val prefs: PrefsManager,
    val syncService: SyncService,
    private val cardsRepository: CardsRepository,
    private val setsRepository: SetsRepository,
    private val appContext: Context,
) : ViewModel() {

    private val _conversationError = MutableStateFlow<String?>(null)

    private var recordingFile: File? = null

    private val _creatingDialogueCard = MutableStateFlow(false)
    private val _dictationRecording = MutableStateFlow(false)

    private var recorder: MediaRecorder? = null

    /**
     * Создание карточки из результата ARASAAC (по тапу).
     * Если такая карточка уже есть в ТЕКУЩЕЙ группе (по имени, без учёта регистра) —
     * переиспользуем её.
     */
    private fun createLocalDialogueCard(
        item: DialogueArasaacResult,
        name: String,
        onCreated: (DialogueCard) -> Unit
    ) {
        viewModelScope.launch {
            try {
                val gid = prefs.getActiveGroupId()
                // Only the stored name is trimmed before comparing; `name` is compared as passed.
                val existing = cardDao.getAllCardsList(gid).firstOrNull {
                    it.deletedAt == null && it.name.trim().equals(name, ignoreCase = true)
                }
                // A reused card is not downloaded again or added to the active set.
                val saved = if (existing != null) {
                    val preview = existing.thumbPath ?: existing.imagePath
                    DialogueCard(existing.id, existing.name, preview)
                } else {
                    // The timestamp keeps repeated downloads of the same pictogram in separate
                    // files.
                    val thumb = syncService.downloadImageToFile(
                        item.imageUrl, "arasaac_${item.id}_${System.currentTimeMillis()}"
                    )
                    if (thumb == null) { _conversationError.value = "Не удалось создать карточку."; return@launch }
                    val card = Card(name = name, imagePath = thumb, thumbPath = thumb, serverId = null)
                    val newId = cardsRepository.saveCard(card).toInt()
                    if (newId <= 0) { _conversationError.value = "Не удалось создать карточку."; return@launch }
                    Analytics.report(Analytics.Event.CARD_CREATED, mapOf("source" to "dialogue"))
                    val activeId = prefs.getActiveSetId()
                    if (activeId != null) {
                        // If adding to the set fails, that is ignored and the card is still
                        // returned.
                        runCatching { setsRepository.addNewCardToSet(activeId, newId, null, InsertPosition.MIDDLE, 0) }
                    }
                    DialogueCard(newId, name, thumb)
                }
                onCreated(saved)
            } finally {
                _creatingDialogueCard.value = false
            }
        }
    }

    /** Есть ли уже разрешение на запись звука. */
    fun hasMicrophonePermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun toggleDialogueDictation(onRecognized: (String) -> Unit) {
        // Local groups are rejected before the permission check, so they never reach the
        // microphone.
        if (GroupIds.isLocal(prefs.getActiveGroupId())) {
            _conversationError.value = "Преобразование речи в текст и подбор карточек работают на серверном тарифе — в локальном режиме они недоступны"
            return
        }

        // When debug text is set, it replaces recording and recognition entirely, even
        // mid-recording.
        PrefsManager.debugRecognizedText?.let {
            onRecognized(it)
            return
        }

        // The same call toggles recording. While recording, it stops and sends the audio;
        // otherwise it starts a new recording.
        if (_dictationRecording.value) {
            val file = recordingFile
            val currentRecorder = recorder
            // stop() can throw when almost nothing was captured, so each call is wrapped and
            // release() still runs.
            runCatching { currentRecorder?.stop() }
            runCatching { currentRecorder?.release() }
            recorder = null
            recordingFile = null
            _dictationRecording.value = false
            // An empty or missing file is dropped silently. Nothing is sent and no error is shown.
            if (file == null || !file.exists() || file.length() == 0L) return
            viewModelScope.launch {
                syncService.speechToText(file)
                    .onSuccess { text -> onRecognized(text) }
                    .onFailure {
                        // A blank error message falls back to the generic text.
                        _conversationError.value =
                            it.message?.takeIf(String::isNotBlank) ?: "Не удалось распознать речь."
                    }
                // Runs after both success and failure, so the cached audio never outlives one
                // request.
                file.delete()
            }
            return
        }

        val hasPermission = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            _conversationError.value = "Нужно разрешение на запись звука."
            return
        }

        // The name is fixed, so each new recording overwrites the previous one in the cache.
        val file = File(appContext.cacheDir, "dialogue-dictation.m4a")
        val started = runCatching {
            val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(appContext)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            mediaRecorder.apply {
                // MediaRecorder requires this order: source, then format, then encoder and output
                // file, then prepare and start. Reordering makes it throw, and the mic error is
                // shown.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        }.getOrNull()
        if (started != null) {
            recorder = started
            recordingFile = file
            _dictationRecording.value = true
        } else {
            _conversationError.value = "Микрофон недоступен."
        }
    }

    /**
     * A null name or unit text becomes an empty string.
     */
    private fun dictationCardOf(dto: DictationCardDto): DialogueDictationCard = DialogueDictationCard(
        cardId = dto.card_id,
        name = dto.name.orEmpty(),
        unitText = dto.unit_text.orEmpty(),
        wordIndex = dto.word_index,
        wordCount = dto.word_count,
        arasaacId = dto.arasaac_id,
        arasaacImageUrl = dto.image,
    )

    private companion object

}
