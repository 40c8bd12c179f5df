/*
 * Builds messages from histories together with their receipt summaries by delegating directly to
 * buildConversationMessages.
 */
package com.example.govori.messenger

import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.MessageReceiptSummary

internal fun combineConversationMessages(
    histories: List<CommunicatorHistoryEntity>,
    receipts: List<MessageReceiptSummary>,
): List<ConversationMessage> = buildConversationMessages(histories, receipts)
