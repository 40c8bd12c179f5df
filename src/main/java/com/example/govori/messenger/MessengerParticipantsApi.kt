/*
 * Declares suspending operations on group participants. Each returns a Kotlin Result that holds
 * either the value or the failure, so callers handle errors without try/catch.
 */
package com.example.govori.messenger

import com.example.govori.network.ParticipantVoiceDto
import com.example.govori.network.ParticipantVoicesResponse
import java.io.File

/** Операции со списком участников группы. */
interface MessengerParticipantsApi {
    suspend fun fetch(groupId: Int): Result<ParticipantVoicesResponse>
    suspend fun update(groupId: Int, profileId: Int, patch: Map<String, Any>): Result<ParticipantVoiceDto>
    suspend fun uploadPhoto(userId: Int, photo: File): Result<String>
}
