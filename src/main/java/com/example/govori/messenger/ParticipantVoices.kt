package com.example.govori.messenger

/**
 * Голоса участников одной беседы по id профиля. Если id не задан или голоса нет,
 * [of] даёт null.
 */
data class ParticipantVoices(
    val byProfileId: Map<Int, ParticipantVoice> = emptyMap(),
) {
    /**
     * A null profile id gives null without a map lookup, as does an id absent from the map.
     */
    fun of(profileId: Int?): ParticipantVoice? = profileId?.let { byProfileId[it] }
}
