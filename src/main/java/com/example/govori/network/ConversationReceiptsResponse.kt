/*
 * Response to a receipts update, with the changed receipts, a last-read history ID and an optional
 * message.
 */
package com.example.govori.network

data class ConversationReceiptsResponse(
    val receipts: List<MessageReceiptChange>? = null,
    val last_read_history_id: Int? = null,
    val message: String? = null
)
