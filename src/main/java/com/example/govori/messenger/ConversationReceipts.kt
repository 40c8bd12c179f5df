/*
 * Turns a message's pending flag and receipt counts into a delivery status, shown as a mark and a
 * label, and picks which server messages still need a receipt. The ids from pickReceiptTargets go
 * through receiptBatches before being posted, so no request carries more than 100 ids.
 */
package com.example.govori.messenger

/** Наибольший размер одной партии квитанций. */
const val RECEIPT_BATCH_SIZE = 100

/** Значок статуса доставки. */
fun ConversationDeliveryStatus.mark(): String = when (this) {
    ConversationDeliveryStatus.SENDING -> "◷"
    ConversationDeliveryStatus.SENT -> "✓"
    // DELIVERED and READ share the same mark, so only the label tells them apart.
    ConversationDeliveryStatus.DELIVERED,
    ConversationDeliveryStatus.READ -> "✓✓"
}

fun ConversationDeliveryStatus.label(): String = when (this) {
    ConversationDeliveryStatus.SENDING -> "Отправляется"
    ConversationDeliveryStatus.SENT -> "Отправлено"
    ConversationDeliveryStatus.DELIVERED -> "Доставлено"
    ConversationDeliveryStatus.READ -> "Прочитано"
}

fun ConversationMessage.deliveryStatus(): ConversationDeliveryStatus = when {
    // Order matters: pending wins over any receipt, and read beats delivered. A null receipt
    // counts as zero, so it gives SENT.
    isPending -> ConversationDeliveryStatus.SENDING
    (receipt?.readCount ?: 0) > 0 -> ConversationDeliveryStatus.READ
    (receipt?.deliveredCount ?: 0) > 0 -> ConversationDeliveryStatus.DELIVERED
    else -> ConversationDeliveryStatus.SENT
}

/**
 * Серверные id чужих сообщений из [messages], которых нет ни в [alreadyRead],
 * ни в [inFlight], без повторов. Без [viewerProfileId] — пустой список.
 */
fun pickReceiptTargets(
    messages: List<ConversationMessage>,
    viewerProfileId: Int?,
    alreadyRead: Set<Int> = emptySet(),
    inFlight: Set<Int> = emptySet()
): List<Int> {
    if (viewerProfileId == null) return emptyList()
    return messages
        .mapNotNull { message ->
            val serverId = message.serverId?.takeIf { it > 0 } ?: return@mapNotNull null
            // For ids [5, 5, 7] with 7 in inFlight, the result is [5]; null or non-positive ids
            // were already dropped.
            when {
                message.isOwn(viewerProfileId) -> null
                serverId in alreadyRead -> null
                serverId in inFlight -> null
                else -> serverId
            }
        }
        .distinct()
}

/** Бьёт список на партии не больше [RECEIPT_BATCH_SIZE]. */
fun receiptBatches(messageIds: List<Int>): List<List<Int>> =
    messageIds.chunked(RECEIPT_BATCH_SIZE)
