package com.example.govori.network

/**
 * Чи слід після події підняти коалесцингову синхронізацію.
 * Події набору, відмови, чужих груп і власного клієнта ігноруються.
 */
fun RealtimeEvent.shouldTriggerPull(
    activeGroupId: Int,
    clientId: String
): Boolean {
    // Typing events go to typingSignal instead, and a rejection carries no data to pull.
    if (type == RealtimeEventType.CHAT_TYPING || type == RealtimeEventType.REJECTED) return false
    val group = groupId ?: return false
    if (group != activeGroupId) return false
    // An empty sourceClientId counts as a foreign client, so events with no source still trigger a
    // pull.
    return sourceClientId.isEmpty() || sourceClientId != clientId
}

/** Мапить chat_typing у сигнал індикатора набору. */
fun RealtimeEvent.typingSignal(
    activeGroupId: Int,
    clientId: String
): TypingSignal {
    if (type != RealtimeEventType.CHAT_TYPING) return TypingSignal.Ignore
    val group = groupId ?: return TypingSignal.Ignore
    if (group != activeGroupId) return TypingSignal.Ignore
    if (sourceClientId.isNotEmpty() && sourceClientId == clientId) {
        return TypingSignal.Ignore
    }
    // Only the exact state "stopped" hides the indicator; null or any other state shows it.
    return if (typingState == "stopped") {
        TypingSignal.Hide(conversationId)
    } else {
        // Any sender value other than "user", including null, is shown as "companion".
        val sender = if (typingSender == "user") "user" else "companion"
        TypingSignal.Show(conversationId, sender)
    }
}
