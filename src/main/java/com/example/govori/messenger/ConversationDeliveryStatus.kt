package com.example.govori.messenger

/**
 * Delivery progress of one outgoing row.
 */
enum class ConversationDeliveryStatus { SENDING, SENT, DELIVERED, READ }
