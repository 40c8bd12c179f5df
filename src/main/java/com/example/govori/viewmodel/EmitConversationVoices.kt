/*
 * Feeds the collector a combination of the group's participant voices and the settled-group state,
 * with a mapper built for this group id producing each value. As with any combine, nothing is
 * emitted until both sources have emitted, and after that each new value from either source
 * produces a fresh result.
 */
package com.example.govori.viewmodel

import com.example.govori.messenger.ParticipantVoices
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal suspend fun MainViewModel.emitConversationVoices(
    collector: FlowCollector<ParticipantVoices?>,
    groupId: Int
) {
    collector.emitAll(
        combine(
            messengerConversationRepository.observeParticipantVoices(groupId),
            _participantsSettledGroupId,
            MainViewModelConversationVoices1(groupId)
        )
    )
}
