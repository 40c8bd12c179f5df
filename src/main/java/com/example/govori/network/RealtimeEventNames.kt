/*
 * String event names shared with the server; the parser maps five of them to RealtimeEventType and
 * returns null for JOIN, LEAVE and JOINED.
 */
package com.example.govori.network

/** Канонічні назви realtime-подій серверного контракту. */
object RealtimeEventNames {
    const val JOIN = "communicator_sync_join"
    const val LEAVE = "communicator_sync_leave"
    const val JOINED = "communicator_sync_joined"
    const val REJECTED = "communicator_sync_rejected"
    const val SYNC_CHANGED = "communicator_sync_changed"
    const val CHAT_MESSAGE = "chat_message"
    const val CHAT_DELIVERY = "chat_delivery"
    const val CHAT_TYPING = "chat_typing"
}
