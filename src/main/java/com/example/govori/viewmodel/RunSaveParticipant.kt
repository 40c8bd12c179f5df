/*
 * Runs one participant save for a group, publishes its error or null, and afterwards clears the
 * profile's saving mark.
 */
package com.example.govori.viewmodel

internal suspend fun MainViewModel.runSaveParticipant(
    save: suspend (Int) -> String?,
    groupId: Int,
    profileId: Int
) {
    val error = save(groupId)
    _participantsError.value = error
    if (error != null) {
        // A failed save reloads the group's participants.
        messengerParticipantsRepository.refresh(groupId)
    }
    // This runs on both success and failure, so a returned save never leaves the profile marked as
    // saving.
    _participantsSaving.value = _participantsSaving.value - profileId
}
