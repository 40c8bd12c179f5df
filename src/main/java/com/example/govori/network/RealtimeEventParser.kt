/*
 * Turns a raw event name and payload map into a RealtimeEvent: the name picks the type, and each
 * payload field is read leniently, so missing or oddly typed values become null.
 */
package com.example.govori.network

/** Розбір сирих payload-подій realtime-каналу. */
object RealtimeEventParser {

    /** Повертає null для подій з невідомою назвою. */
    fun parse(name: String, payload: Map<String, Any?>?): RealtimeEvent? {
        // A null payload is treated as empty, so every field below falls back to null, or to an
        // empty sourceClientId.
        val safePayload = payload ?: emptyMap()
        val type = when (name) {
            RealtimeEventNames.SYNC_CHANGED -> RealtimeEventType.SYNC_CHANGED
            RealtimeEventNames.CHAT_MESSAGE -> RealtimeEventType.CHAT_MESSAGE
            RealtimeEventNames.CHAT_DELIVERY -> RealtimeEventType.CHAT_DELIVERY
            RealtimeEventNames.CHAT_TYPING -> RealtimeEventType.CHAT_TYPING
            RealtimeEventNames.REJECTED -> RealtimeEventType.REJECTED
            else -> return null
        }
        return RealtimeEvent(
            type = type,
            groupId = safePayload["group_id"]?.intOrNull(),
            sourceClientId = safePayload["source_client_id"]?.toString().orEmpty(),
            conversationId = safePayload["conversation_id"]?.intOrNull(),
            typingState = safePayload["state"]?.toString(),
            typingSender = safePayload["sender"]?.toString(),
            reason = safePayload["reason"]?.toString()
        )
    }

    /**
     * Numbers are truncated (3.9 becomes 3) and strings are trimmed first (" 42 " gives 42);
     * anything else, such as "abc" or a boolean, gives null.
     */
    private fun Any.intOrNull(): Int? = when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull()
        else -> null
    }
}
