package com.example.govori.messenger

/**
 * Выбор голоса участника в wire-виде `{voice_provider, voice_id}`
 * (voice_provider ∈ {yandex, browser}, browser_voice — браузерный голос).
 *
 * Два исхода:
 *  - [Neural] — нейросетевой Yandex-голос;
 *  - [Device] — браузерный голос ([webVoice]) или локальный голос телефона (webVoice=null,
 *    voice_id="device").
 */
sealed interface ParticipantVoiceChoice {
    /** Нейросетевой Yandex-голос; [voiceId] — id голоса. */
    data class Neural(val voiceId: String) : ParticipantVoiceChoice

    /** Браузерный голос ([webVoice]) или локальный голос телефона (webVoice=null). */
    data class Device(val webVoice: String? = null) : ParticipantVoiceChoice

    /** wire-вид: {voice_provider, voice_id[, browser_voice]}. */
    fun toWire(): Map<String, Any> = when (this) {
        is Neural -> mapOf("voice_provider" to PROVIDER_YANDEX, "voice_id" to voiceId)
        is Device -> buildMap {
            // A Device choice is always sent with provider "browser", including the local phone
            // voice.
            put("voice_provider", PROVIDER_BROWSER)
            // voice_id=="device" = локальный голос телефона; иначе здесь тот же
            // идентификатор, что и browser_voice.
            put("voice_id", webVoice ?: "device")
            // The browser_voice key is present only when a web voice is set, so the local phone
            // voice sends just two keys.
            webVoice?.let { put("browser_voice", it) }
        }
    }

    companion object {
        const val PROVIDER_YANDEX = "yandex"
        const val PROVIDER_BROWSER = "browser"

        /** Выбор участника по его wire-полям. */
        fun of(participant: MessengerParticipant): ParticipantVoiceChoice {
            val voiceId = participant.voiceId
            // Neural needs both the "yandex" provider and a non-null voice id; a yandex
            // participant without an id falls back to Device.
            return if (participant.voiceProvider == PROVIDER_YANDEX && voiceId != null) {
                Neural(voiceId)
            } else {
                // Any other provider, including null, maps to Device with the participant's
                // browser voice, which may be null.
                Device(webVoice = participant.browserVoice)
            }
        }
    }
}
