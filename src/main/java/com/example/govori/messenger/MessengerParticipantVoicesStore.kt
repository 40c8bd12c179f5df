/*
 * Declares a suspending sink that stores one group's participant voice DTOs.
 */
package com.example.govori.messenger

import com.example.govori.network.ParticipantVoiceDto

interface MessengerParticipantVoicesStore {
    suspend fun save(groupId: Int, participants: List<ParticipantVoiceDto>)
}
