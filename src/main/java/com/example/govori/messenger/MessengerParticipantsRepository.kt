/*
 * Keeps one group's participant list in a StateFlow snapshot and keeps that snapshot, an optional
 * cache and an optional voices store in step. refresh fills the snapshot from the cache first, if
 * the cache has participants, and then from the server. saveDisplayName, saveVoice,
 * saveGroupMember and uploadPhoto send a single change and merge the server's reply into whatever
 * snapshot is current. Every public call returns null on success and an error text on failure.
 */
package com.example.govori.messenger

import com.example.govori.data.GroupIds
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MessengerParticipantsRepository(
    private val api: MessengerParticipantsApi,
    private val cache: MessengerParticipantsCache? = null,
    private val voices: MessengerParticipantVoicesStore? = null,
) {
    private val _snapshot = MutableStateFlow(MessengerParticipantsSnapshot())
    val snapshot: StateFlow<MessengerParticipantsSnapshot> = _snapshot.asStateFlow()
    /**
     * Holds the group of the last refresh, so that switching groups clears the old list; save and
     * uploadPhoto do not check it.
     */
    private var loadedGroupId: Int? = null

    suspend fun refresh(groupId: Int): String? {
        if (!GroupIds.isServerBacked(groupId)) {
            _snapshot.value = MessengerParticipantsSnapshot()
            return null
        }
        // The snapshot is cleared before the cache is read so that another group's participants
        // are never shown under this group.
        if (loadedGroupId != groupId) _snapshot.value = MessengerParticipantsSnapshot()
        loadedGroupId = groupId
        // A cached empty list is ignored, so the cleared or previous snapshot stays.
        cache?.read(groupId)?.let { cached ->
            if (cached.participants.isNotEmpty()) {
                _snapshot.value = cached
            }
        }
        // On failure, null is returned whenever cached or earlier data is on screen, so stale
        // participants hide the error; only an empty list reports the message or
        // FALLBACK_LOAD_ERROR.
        return api.fetch(groupId).fold(
            onSuccess = { response ->
                val participants = response.participant_voices.map(MessengerParticipant::fromDto)
                val next = MessengerParticipantsSnapshot(
                    participants = participants,
                    canManage = response.can_manage,
                    currentProfileId = response.current_profile_id,
                )
                _snapshot.value = next
                cache?.write(groupId, next)
                voices?.save(groupId, response.participant_voices)
                null
            },
            onFailure = { error ->
                if (_snapshot.value.participants.isNotEmpty()) null
                else error.message ?: FALLBACK_LOAD_ERROR
            },
        )
    }

    suspend fun saveDisplayName(groupId: Int, profileId: Int, displayName: String): String? =
        save(groupId, profileId, mapOf("display_name" to displayName.trim()))

    suspend fun saveVoice(groupId: Int, profileId: Int, choice: ParticipantVoiceChoice): String? =
        save(groupId, profileId, choice.toWire())

    suspend fun saveGroupMember(groupId: Int, profileId: Int, isMember: Boolean): String? =
        save(groupId, profileId, mapOf("group_conversation_member" to isMember))

    /**
     * The upload is keyed by userId but the snapshot entry by profileId; a blank error message
     * falls back to FALLBACK_PHOTO_ERROR, while save keeps any non-null message, even a blank one.
     */
    suspend fun uploadPhoto(groupId: Int, profileId: Int, userId: Int, photo: File): String? =
        api.uploadPhoto(userId, photo).fold(
            onSuccess = { photoUrl ->
                val next = _snapshot.value.withPhoto(profileId, photoUrl)
                _snapshot.value = next
                cache?.write(groupId, next)
                null
            },
            onFailure = { it.message?.takeIf { text -> text.isNotBlank() } ?: FALLBACK_PHOTO_ERROR },
        )

    /**
     * If the returned profileId is not in the snapshot, the list stays unchanged, but the cache is
     * still rewritten and the voices store still gets the one dto.
     */
    private suspend fun save(groupId: Int, profileId: Int, patch: Map<String, Any>): String? =
        api.update(groupId, profileId, patch).fold(
            onSuccess = { dto ->
                val next = _snapshot.value.replace(MessengerParticipant.fromDto(dto))
                _snapshot.value = next
                cache?.write(groupId, next)
                voices?.save(groupId, listOf(dto))
                null
            },
            onFailure = { it.message ?: FALLBACK_SAVE_ERROR },
        )

    /**
     * These are the texts returned when a failure carries no usable message.
     */
    private companion object {
        const val FALLBACK_LOAD_ERROR = "Не удалось загрузить участников."
        const val FALLBACK_SAVE_ERROR = "Не удалось сохранить настройки участника."
        const val FALLBACK_PHOTO_ERROR = "Не удалось загрузить фото."
    }
}
