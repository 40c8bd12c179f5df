/*
 * Speaks a conversation phrase through playConfiguredSpeech, flagging the backend voice only for
 * neural voices and supplying a backend path and a local path.
 */
package com.example.govori.viewmodel

import com.example.govori.messenger.ConversationVoice
import com.example.govori.utils.playConfiguredSpeech

internal suspend fun MainViewModel.playConversationPhrase(
    voice: ConversationVoice,
    text: String,
    pictureCardExampleIds: List<Int>,
    previewSystemTts: Boolean
) {
    // The backend path asks speakConversationPhraseUrl for an audio URL, and playback passes the
    // lock and unlock callbacks straight to ttsHelper. Local speech signals onFinished once
    // ttsHelper's speak callback fires.
    playConfiguredSpeech(
        useBackendVoice = voice is ConversationVoice.Neural,
        synthesizeBackendAudio = { speakConversationPhraseUrl(text, voice, pictureCardExampleIds, previewSystemTts) },
        playBackendAudio = { url, lock, unlock ->
            // Non-neural voices fall back to a fixed speaker id.
            val speakerVoiceId = (voice as? ConversationVoice.Neural)?.voiceId
                ?: "group-communicator"
            ttsHelper.playAudioUrl(url, text, speakerVoiceId, lock, unlock)
        },
        speakLocally = { onFinished -> ttsHelper.speak(text) { onFinished() } }
    )
}
