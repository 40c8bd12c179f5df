/*
 * Converts each list of participant settings into a ParticipantVoices map keyed by profile id and
 * emits it downstream.
 */
package com.example.govori.messenger

import com.example.govori.data.MessengerParticipantSettingsEntity
import kotlinx.coroutines.flow.FlowCollector

internal class ParticipantVoicesCollector(
    private val downstream: FlowCollector<ParticipantVoices>,
) : FlowCollector<List<MessengerParticipantSettingsEntity>> {
    override suspend fun emit(value: List<MessengerParticipantSettingsEntity>) {
        downstream.emit(
            ParticipantVoices(
                value.associate { settings ->
                    settings.profileId to ParticipantVoice(
                        settings.voiceProvider,
                        settings.voiceId,
                    )
                },
            ),
        )
    }
}
