package com.example.govori.utils

/**
 * String values for sender filters; ALL means no sender filter.
 */
object HistorySender {

    /** все записи, без фильтра по отправителю */
    const val ALL = "all"

    /** реплики спикера / пользователя */
    const val USER = "user"

    /** фразы компаньона */
    const val COMPANION = "companion"

}
