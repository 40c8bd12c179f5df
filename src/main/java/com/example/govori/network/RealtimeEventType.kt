package com.example.govori.network

/** Канонічні типи realtime-подій для приймача. */
enum class RealtimeEventType {
    /** Зміна snapshot на сервері. */
    SYNC_CHANGED,
    /**
     * These three are produced from chat_message, chat_delivery and chat_typing respectively.
     */
    CHAT_MESSAGE,
    CHAT_DELIVERY,
    CHAT_TYPING,
    /** Обов'язковий join відхилено сервісом. */
    REJECTED
}
