package com.example.govori.data

/**
 * Агрегированное состояние получателей для сообщения:
 * число получателей, доставок и прочтений.
 */
data class MessageReceiptSummary(
    val historyId: Int,
    val recipientCount: Int,
    val deliveredCount: Int,
    val readCount: Int,
)
