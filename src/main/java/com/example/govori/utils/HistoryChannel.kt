/*
 * Holds the string identifiers for history channels, one of them "all".
 */
package com.example.govori.utils

object HistoryChannel {

    const val ALL = "all"

    const val DIALOGUE = "dialogue"

    const val COMMUNICATOR = "communicator"

    const val MAX = "max"

    const val TELEGRAM = "telegram"

}
