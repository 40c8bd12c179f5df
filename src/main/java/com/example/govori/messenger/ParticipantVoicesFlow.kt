/*
 * Presents a settings-list flow as a flow of ParticipantVoices; each collect subscribes to the
 * source and maps every emission through ParticipantVoicesCollector.
 */
package com.example.govori.messenger

import com.example.govori.data.MessengerParticipantSettingsEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ParticipantVoicesFlow(
    private val source: Flow<List<MessengerParticipantSettingsEntity>>,
) : Flow<ParticipantVoices> {
    override suspend fun collect(collector: FlowCollector<ParticipantVoices>) {
        source.collect(ParticipantVoicesCollector(collector))
    }
}
