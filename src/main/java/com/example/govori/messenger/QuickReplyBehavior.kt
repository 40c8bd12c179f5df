package com.example.govori.messenger

/** Поведение быстрого ответа. */
enum class QuickReplyBehavior(val wire: String) {
    SEND_IMMEDIATELY("send_immediately"),
    EDIT_BEFORE_SEND("edit_before_send");

    /**
     * Trims the value before matching, so surrounding spaces do not make a known value fall back
     * to the default.
     */
    companion object {
        /** Неизвестное или отсутствующее значение даёт [SEND_IMMEDIATELY]. */
        fun fromWire(value: String?): QuickReplyBehavior =
            entries.firstOrNull { it.wire == value?.trim() } ?: SEND_IMMEDIATELY
    }
}
