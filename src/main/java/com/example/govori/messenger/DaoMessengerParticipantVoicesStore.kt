package com.example.govori.messenger

import com.example.govori.data.MessengerDao
import com.example.govori.data.toParticipantSettingsEntity
import com.example.govori.network.ParticipantVoiceDto

// Сверяет DTO голоса каждого участника с сохранённым entity и приводит
// локальную БД в соответствие: удаляет, обновляет или оставляет как есть.
class DaoMessengerParticipantVoicesStore(
    private val dao: MessengerDao
) : MessengerParticipantVoicesStore {

    /**
     * Participants are processed one at a time with separate calls, so a failure midway leaves
     * earlier participants already saved; an empty list changes nothing.
     */
    override suspend fun save(groupId: Int, participants: List<ParticipantVoiceDto>) {
        participants.forEach { p ->
            val previous = dao.getParticipantSettings(groupId, p.profile_id)
            when (val converted = p.toParticipantSettingsEntity(groupId, previous)) {
                // A null conversion removes stored settings, and the delete runs only when a row
                // existed before.
                null -> previous?.let { dao.deleteParticipantSettings(groupId, p.profile_id) }
                else -> if (converted != previous) {
                    // Writes are skipped when the converted entity equals the stored one, so
                    // unchanged participants cause no database write.
                    dao.upsertParticipantSettings(converted)
                }
            }
        }
    }

}
