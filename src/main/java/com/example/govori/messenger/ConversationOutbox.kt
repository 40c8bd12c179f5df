package com.example.govori.messenger

/** Очередь отложенной отправки; границу фиксирует интерфейс, тестируется фейком. */
interface ConversationOutbox {
    /** Ставит строку локальной истории в очередь синхронизации. */
    suspend fun enqueueHistorySync(localHistoryId: Int)
}
