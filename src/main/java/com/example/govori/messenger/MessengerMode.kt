/*
 * Maps a mode's wire string to an enum value. fromWire trims its input and returns
 * COMMUNICATOR_ONLY for null or unrecognised strings.
 */
package com.example.govori.messenger

/**
 * Режим мессенджера.
 */
enum class MessengerMode(val wire: String) {
    COMMUNICATOR_ONLY("communicator_only"),
    COMMUNICATOR_WITH_HISTORY("communicator_with_history"),
    MESSENGER("messenger"),
    ;

    companion object {
        fun fromWire(value: String?): MessengerMode {
            val w = value?.trim()
            return entries.firstOrNull { it.wire == w } ?: COMMUNICATOR_ONLY
        }
    }
}
