package com.example.govori.messenger

/**
 * Голос участника для воспроизведения входящих: провайдер и id голоса.
 */
data class ParticipantVoice(val voiceProvider: String?, val voiceId: String?)
