/*
 * Wraps the Android TextToSpeech engine and MediaPlayer-based remote audio, and publishes engine
 * readiness, the voice list, the chosen voice name, the latest playback and a request count as
 * StateFlows. Construction reads a saved voice name and starts the engine. onInit then loads the
 * voices, and resolveVoice applies the saved, preferred or engine-default voice. speak and
 * playAudioUrl record a REQUESTED playback, and the utterance listener or player callbacks move it
 * to STARTED and then COMPLETED or FAILED. playDemo switches the voice for a moment, and the
 * listener restores the chosen voice when the demo ends. After shutdown, speak and playDemo refuse
 * because readiness is false and the engine is null.
 */
package com.example.govori.utils

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The helper is its own init listener, so onInit runs on the instance that created the engine in
 * init.
 */
class TtsHelper(private val context: Context) : TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null
    private val _ttsInitialized = MutableStateFlow(false)
    val ttsInitialized: StateFlow<Boolean> = _ttsInitialized.asStateFlow()

    private val _availableVoices = MutableStateFlow<List<Voice>>(emptyList())
    val availableVoices: StateFlow<List<Voice>> = _availableVoices.asStateFlow()

    /**
     * Only the name is held, so it can be saved to preferences and matched later against
     * availableVoices. Null means no voice is known.
     */
    private val _selectedVoiceName = MutableStateFlow<String?>(null) // Voice.getName() can be used as a key
    val selectedVoiceName: StateFlow<String?> = _selectedVoiceName.asStateFlow()

    /**
     * Holds only the most recent playback. Each new request replaces the previous entry entirely.
     */
    private val _lastPlayback = MutableStateFlow<SpeechPlayback?>(null)
    val lastPlayback: StateFlow<SpeechPlayback?> = _lastPlayback.asStateFlow()

    /**
     * Goes up by one for each REQUESTED record. A StateFlow skips a value equal to the current
     * one, so observers still see a repeat request even when the new SpeechPlayback equals the
     * last.
     */
    private val _playbackRequests = MutableStateFlow(0)
    val playbackRequests: StateFlow<Int> = _playbackRequests.asStateFlow()

    /**
     * Only one callback is held. A later speak overwrites it, so an earlier speech's callback is
     * dropped without being called.
     */
    private var onUtteranceCompleteCallback: (() -> Unit)? = null
    /**
     * Holds players from creation until completion or error, so shutdown can still stop and
     * release any that are preparing or playing.
     */
    private val remotePlayers = mutableSetOf<MediaPlayer>()
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "TtsHelper"
        private const val SPEECH_UTTERANCE_ID = "SPEECH_UTTERANCE_ID"
        private const val DEMO_UTTERANCE_ID = "DEMO_UTTERANCE_ID"
        const val PREFS_NAME = "govori_prefs"
        const val KEY_SELECTED_VOICE_NAME = "selected_voice_name"
        // Written together with KEY_SELECTED_VOICE_NAME, and read in init only when that key is
        // absent.
        private const val KEY_CARDS_BROWSER_VOICE = "cards_browser_voice"
    }

    private fun recordPlayback(
        text: String,
        source: SpeechSource,
        stage: SpeechStage,
        voice: String? = null,
    ) {
        _lastPlayback.value = SpeechPlayback(
            text = text,
            source = source,
            stage = stage,
            voice = voice,
        )
        // Only the REQUESTED stage counts, so STARTED, COMPLETED and FAILED updates leave the
        // counter unchanged.
        if (stage == SpeechStage.REQUESTED) _playbackRequests.value += 1
        Log.i(TAG, "playback ${stage.name} via ${source.name} voice=${voice ?: "device"}: $text")
    }

    /**
     * Moves the latest entry forward only if it came from the same source, keeping its text and
     * voice. For example, if a backend audio request was recorded after a local speech, the local
     * onDone finds BACKEND_AUDIO and leaves the entry alone.
     */
    private fun advancePlayback(source: SpeechSource, stage: SpeechStage) {
        val current = _lastPlayback.value ?: return
        if (current.source != source) return
        recordPlayback(current.text, source, stage, current.voice)
    }

    /**
     * Every speak uses the same utterance ID, so events are matched to whatever playback is
     * currently recorded, not to a particular request. Demo events only restore the voice.
     */
    private val utteranceListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
            Log.d(TAG, "Utterance started: $utteranceId")
            if (utteranceId == SPEECH_UTTERANCE_ID) {
                advancePlayback(SpeechSource.LOCAL_TTS, SpeechStage.STARTED)
            }
        }

        override fun onDone(utteranceId: String?) {
            Log.d(TAG, "Utterance done: $utteranceId")
            // A demo ending returns early, so it never advances lastPlayback and never fires a
            // speech callback.
            if (utteranceId == DEMO_UTTERANCE_ID) {
                // Restore the main selected voice after demo finishes
                restoreMainVoice()
                return
            }
            if (utteranceId == SPEECH_UTTERANCE_ID) {
                advancePlayback(SpeechSource.LOCAL_TTS, SpeechStage.COMPLETED)
                onUtteranceCompleteCallback?.invoke()
                // The callback is cleared after it runs, so it fires at most once per speak.
                onUtteranceCompleteCallback = null
            }
        }

        override fun onError(utteranceId: String?) {
            Log.e(TAG, "Utterance error: $utteranceId")
            if (utteranceId == DEMO_UTTERANCE_ID) {
                restoreMainVoice()
                return
            }
            if (utteranceId == SPEECH_UTTERANCE_ID) {
                advancePlayback(SpeechSource.LOCAL_TTS, SpeechStage.FAILED)
                // An error still calls the completion callback, so callers carry on as they would
                // after success. Only lastPlayback's FAILED stage records the difference.
                onUtteranceCompleteCallback?.invoke()
                onUtteranceCompleteCallback = null
            }
        }
         // This overload hands on to the single-argument one, which ends a demo or a speech.
         @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?, errorCode: Int) {
            Log.e(TAG, "Utterance error with code $errorCode: $utteranceId")
            onError(utteranceId)
        }
    }

    init {
        // The saved name is read before the engine is created, so resolveVoice sees it when onInit
        // runs.
        val stored = prefs.getString(KEY_SELECTED_VOICE_NAME, null)
        _selectedVoiceName.value = stored ?: prefs.getString(KEY_CARDS_BROWSER_VOICE, null)
        // onInit is called later by the engine. Until then ttsInitialized stays false, and speak,
        // selectVoice and playDemo do nothing.
        tts = TextToSpeech(context, this)
        Log.d(TAG, "TtsHelper initialized, attempting to create TextToSpeech engine.")
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            _ttsInitialized.value = true
            // The listener is attached only on success, so no utterance events are handled if
            // initialization fails.
            tts?.setOnUtteranceProgressListener(utteranceListener)
            Log.i(TAG, "TTS Engine Initialized successfully.")

            val defaultLocale = Locale.getDefault()
            val result = tts?.setLanguage(defaultLocale) // Set a default language
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "Language not supported for default locale: $defaultLocale")
            } else {
                Log.i(TAG, "TTS engine language set to default locale: $defaultLocale")
            }

            // A null voice set becomes an empty list. The list must be filled before resolveVoice,
            // because applyVoice looks voices up in it.
            val voices = tts?.voices?.toList() ?: emptyList()
            _availableVoices.value = voices
            logVoiceInventory(voices)
            resolveVoice()
        } else {
            _ttsInitialized.value = false
            Log.e(TAG, "TTS Initialization failed with status: $status")
        }
    }

    private fun logVoiceInventory(voices: List<Voice>) {
        val locale = Locale.getDefault().language
        // Wrapped in runCatching so that a failing engine query only leaves a null in the log and
        // does not stop initialization.
        val engines = runCatching { tts?.engines?.joinToString { it.name } }.getOrNull()
        val defaultEngine = runCatching { tts?.defaultEngine }.getOrNull()
        Log.i(TAG, "TTS engine=$defaultEngine voices=${voices.size} installed engines=[$engines]")
        // Logs only voices whose language matches the device language. On a device set to "ru",
        // for example, only ru voices are listed, sorted by name.
        voices
            .filter { it.locale.language == locale }
            .sortedBy { it.name }
            .forEach { voice ->
                Log.i(
                    TAG,
                    "voice ${voice.name} locale=${voice.locale} network=${voice.isNetworkConnectionRequired} " +
                        "quality=${voice.quality} latency=${voice.latency} features=${voice.features?.sorted()}",
                )
            }
    }

    /**
     * Tries the saved name first, then each preferred name, then the engine's current voice. If
     * all fail, a saved name stays in selectedVoiceName even though it was never applied.
     */
    private fun resolveVoice() {
        val stored = _selectedVoiceName.value
        if (stored != null && applyVoice(stored)) return

        // Parses a comma-separated list. For example, "a, ,b" becomes ["a","b"], and blank entries
        // are dropped.
        val preferred = prefs.getString("preferred_browser_voices", null)
            ?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        // applyVoice is called as the predicate, so the first name that applies successfully stops
        // the search. Names that fail earlier have no effect beyond logging.
        val best = preferred.firstOrNull { applyVoice(it) }
        if (best != null) {
            _selectedVoiceName.value = best
            prefs.edit()
                .putString(KEY_SELECTED_VOICE_NAME, best)
                .putString(KEY_CARDS_BROWSER_VOICE, best)
                .apply()
            Log.i(TAG, "Applied preferred voice from demo defaults: $best")
            return
        }

        val engineDefault = runCatching { tts?.voice?.name }.getOrNull()
        if (engineDefault != null) {
            // The engine default is published but not saved, so the next launch runs the saved and
            // preferred steps again.
            _selectedVoiceName.value = engineDefault
            Log.i(TAG, "No stored or preferred voice; engine default speaks: $engineDefault")
            return
        }

        Log.i(TAG, "No pre-selected voice found in preferences.")
    }

    /**
     * Matches the name exactly against availableVoices. Returns false if the engine is not ready,
     * the name is absent, or setVoice does not return SUCCESS.
     */
    private fun applyVoice(voiceName: String): Boolean {
        if (_ttsInitialized.value) {
            val voiceToSet = _availableVoices.value.firstOrNull { it.name == voiceName }
            if (voiceToSet != null) {
                if (tts?.setVoice(voiceToSet) == TextToSpeech.SUCCESS) {
                    Log.i(TAG, "Applied voice: ${voiceToSet.name}")
                    return true
                }
                Log.e(TAG, "Failed to set voice: ${voiceToSet.name}")
            }
            Log.w(TAG, "Voice not found in available list: $voiceName")
        }
        return false
    }

    /**
     * The voice must appear in availableVoices by name. It is saved to both preference keys only
     * after the engine accepts it.
     */
    fun selectVoice(voice: Voice): Boolean {
        if (_ttsInitialized.value) {
            if (applyVoice(voice.name)) {
                _selectedVoiceName.value = voice.name
                prefs.edit()
                    .putString(KEY_SELECTED_VOICE_NAME, voice.name)
                    .putString(KEY_CARDS_BROWSER_VOICE, voice.name)
                    .apply()
                Log.i(TAG, "Voice selected and saved: ${voice.name}")
                return true
            }
        } else {
            Log.w(TAG, "Cannot select voice: TTS not ready or API < 21.")
        }
        return false
    }

    /**
     * Sets the demo voice directly without checking availableVoices. QUEUE_FLUSH discards any
     * queued or playing speech. Languages starting with "ru" get Russian sample text; all others
     * get English.
     */
    fun playDemo(voiceToDemo: Voice) {
        if (_ttsInitialized.value && tts != null) {
            val demoText = if (voiceToDemo.locale.language.startsWith("ru")) {
                "Это пример голоса."
            } else {
                "This is a voice sample for ${voiceToDemo.locale.displayLanguage}."
            }

            val params = Bundle()
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, DEMO_UTTERANCE_ID)

            val originalVoice = tts?.voice // Store current voice (could be null if none set)
            val demoVoiceSet = tts?.setVoice(voiceToDemo)

            if (demoVoiceSet == TextToSpeech.SUCCESS) {
                Log.i(TAG, "Playing demo for: ${voiceToDemo.name} with locale ${voiceToDemo.locale}")
                tts?.speak(demoText, TextToSpeech.QUEUE_FLUSH, params, DEMO_UTTERANCE_ID)
            } else {
                Log.e(TAG, "Failed to set demo voice: ${voiceToDemo.name}")
                // If the demo voice is rejected, the engine's previous voice is put back straight
                // away, because no demo utterance will run and trigger restoreMainVoice.
                if (originalVoice != null) { // try to reset to an original voice if demo failed
                     tts?.setVoice(originalVoice)
                }
            }
        } else {
            Log.w(TAG, "Cannot play demo: TTS not ready, API < 21, or voice not available.")
        }
    }

    /**
     * Runs after a demo finishes or fails. It sets the chosen voice again only if its name differs
     * from the engine's current voice. If the name is missing or not in the list, it falls back to
     * the device locale.
     */
    private fun restoreMainVoice() {
        if (_ttsInitialized.value) {
            val mainVoiceName = _selectedVoiceName.value
            if (mainVoiceName != null) {
                val mainVoice = _availableVoices.value.firstOrNull { it.name == mainVoiceName }
                if (mainVoice != null) {
                    val currentActualVoice = tts?.voice // This is the voice that just played the demo
                    if (currentActualVoice?.name != mainVoice.name) { // Check if it needs restoration
                        tts?.setVoice(mainVoice)
                        Log.i(TAG, "Restored main voice to: ${mainVoice.name}")
                    }
                } else {
                    Log.w(TAG, "Could not find main voice '$mainVoiceName' to restore. Falling back to default locale.")
                    tts?.setLanguage(Locale.getDefault()) // Fallback
                }
            } else {
                 // No specific voice stored, so ensure default locale is set.
                tts?.setLanguage(Locale.getDefault())
                Log.i(TAG, "Restored to default locale as no main voice was selected.")
            }
        }
    }


    /**
     * The callback is stored before the readiness and blank-text checks, then cleared on both
     * early exits, so it is never called when nothing is spoken.
     */
    fun speak(text: String, queueMode: Int = TextToSpeech.QUEUE_FLUSH, onComplete: (() -> Unit)? = null) {
        onUtteranceCompleteCallback = onComplete

        if (_ttsInitialized.value && tts != null) {
            if (text.isNotBlank()) {
                recordPlayback(text, SpeechSource.LOCAL_TTS, SpeechStage.REQUESTED)
                val params = Bundle()
                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, SPEECH_UTTERANCE_ID)
                tts?.speak(text, queueMode, params, SPEECH_UTTERANCE_ID)
                Log.i(TAG, "Speaking: $text")
            } else {
                Log.w(TAG, "Attempted to speak empty text.")
                onUtteranceCompleteCallback = null
            }
        } else {
            Log.w(TAG, "TTS not ready, cannot speak.")
            onUtteranceCompleteCallback = null
        }
    }

    /**
     * Returns true once preparation has begun, which means the request was accepted, not that it
     * played. False means the caller should handle completion itself.
     */
    fun playAudioUrl(
        url: String,
        label: String? = null,
        voice: String? = null,
        onComplete: (() -> Unit)? = null,
        onFailed: (() -> Unit)? = null,
    ): Boolean {
        if (url.isBlank()) return false
        // The label is recorded as the text unless it is null or blank. A label of "  ", for
        // example, records the URL instead.
        recordPlayback(label?.takeIf { it.isNotBlank() } ?: url, SpeechSource.BACKEND_AUDIO, SpeechStage.REQUESTED, voice)
        try {
            // Tells the error listener whether playback had begun. Before start, onFailed runs if
            // it was given. After start, onComplete runs instead.
            var started = false
            val player = MediaPlayer()
            remotePlayers += player
            player.setDataSource(url)
            player.setOnPreparedListener {
                started = true
                it.start()
                advancePlayback(SpeechSource.BACKEND_AUDIO, SpeechStage.STARTED)
            }
            player.setOnCompletionListener {
                remotePlayers -= it
                it.release()
                advancePlayback(SpeechSource.BACKEND_AUDIO, SpeechStage.COMPLETED)
                onComplete?.invoke()
            }
            player.setOnErrorListener { failed, what, extra ->
                remotePlayers -= failed
                failed.release()
                Log.w(TAG, "remote audio failed: what=$what extra=$extra started=$started url=$url")
                advancePlayback(SpeechSource.BACKEND_AUDIO, SpeechStage.FAILED)
                if (!started && onFailed != null) onFailed() else onComplete?.invoke()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and onComplete is not run twice.
                true
            }
            player.prepareAsync()
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play remote audio: $url", e)
            // This fails whatever is the latest BACKEND_AUDIO entry, which is the request recorded
            // just above. A player that was created before the exception stays in remotePlayers
            // until shutdown(). Returning false hands completion to the caller's fallback.
            advancePlayback(SpeechSource.BACKEND_AUDIO, SpeechStage.FAILED)
            return false
        }
    }

    /**
     * Iterates over a copy of remotePlayers. Each stop and release is wrapped in runCatching, so a
     * player in an invalid state does not stop the rest from being released.
     */
    fun shutdown() {
        Log.d(TAG, "Shutting down TTS engine.")
        // Set first, so an utterance event that arrives during teardown finds the engine not ready
        // and skips restoreMainVoice's engine calls.
        _ttsInitialized.value = false // Update state on shutdown
        remotePlayers.toList().forEach { player ->
            runCatching {
                player.stop()
                player.release()
            }
        }
        remotePlayers.clear()
        tts?.stop()
        tts?.shutdown()
        tts = null
    }
}
