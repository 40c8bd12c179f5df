/*
 * Holds the combo key length limit and the name that marks question cards.
 */
package com.example.govori.utils

object HistoryComboKey {

    const val MAX_LENGTH = 255

    const val QUESTION_CARD_NAME = "?"

}
