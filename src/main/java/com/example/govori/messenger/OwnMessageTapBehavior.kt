package com.example.govori.messenger

/** Что делает клик по **своему** сообщению в чате. */
enum class OwnMessageTapBehavior(val wire: String) {
    /** Клик = «отправить ещё раз» (по умолчанию; чужое по-прежнему играет). */
    SEND_AGAIN("send_again"),
    /** Клик всегда только озвучивает. */
    SPEAK_ONLY("speak_only"),
    /** Клик спрашивает действие. */
    ASK("ask");

    companion object {
        /**
         * Trims the value, so " ask " matches ASK; null, blank or unknown values fall back to
         * SEND_AGAIN.
         */
        fun fromWire(value: String?): OwnMessageTapBehavior =
            entries.firstOrNull { it.wire == value?.trim() } ?: SEND_AGAIN
    }
}
