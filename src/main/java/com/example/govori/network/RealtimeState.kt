package com.example.govori.network

/** Формальний стан realtime-клієнта. */
enum class RealtimeState {
    /**
     * The order is the connection lifecycle, from no connection through joining to joined.
     */
    STOPPED,
    CONNECTING,
    JOINED
}
