/*
 * Wraps a MainViewModel as a one-argument function that forwards each history entry to
 * deleteHistoryEntry, so it can be passed as a delete callback.
 */
package com.example.govori.navigation

import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.viewmodel.MainViewModel

// Ссылка на MainViewModel::deleteHistoryEntry
internal class CommunicatorHistoryDeleteFunction(private val receiver: MainViewModel) : Function1<CommunicatorHistoryEntity, Unit> {
    override fun invoke(entry: CommunicatorHistoryEntity) {
        receiver.deleteHistoryEntry(entry)
    }
}
