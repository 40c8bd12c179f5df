package com.example.govori.navigation

import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.viewmodel.MainViewModel

// Ссылка на MainViewModel::deleteHistoryEntry
internal class CommunicatorHistoryDeleteFunction(private val receiver: Any?) : Function1<CommunicatorHistoryEntity, Unit> {
    /**
     * The receiver is cast to MainViewModel on every call, so building this with any other
     * receiver type fails with ClassCastException only when a delete is invoked.
     */
    override fun invoke(p1: CommunicatorHistoryEntity) {
        (receiver as MainViewModel).deleteHistoryEntry(p1)
    }
}
