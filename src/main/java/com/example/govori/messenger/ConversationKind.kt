package com.example.govori.messenger

/**
 * What kind of dialogue this is, with its wire value.
 * An unparsed kind is [UNKNOWN].
 */
enum class ConversationKind(val wire: String) {
    SELF("self"),
    GROUP("group"),
    DIRECT("direct"),
    UNKNOWN("");

    companion object {
        /**
         * The empty-wire check keeps blank or whitespace input from matching UNKNOWN by its wire
         * value.
         */
        fun fromWire(value: String?): ConversationKind =
            value?.trim()?.let { wire -> entries.firstOrNull { it.wire == wire && wire.isNotEmpty() } }
                ?: UNKNOWN
    }
}
