/*
 * Supplies the defaults, both true, for two communicator behaviour flags when the stored value is
 * null; non-null values pass through unchanged.
 */
package com.example.govori.utils

object CommunicatorBehaviorDefaults {
    const val CLEAR_SELECTED_CARDS_ON_PLAY: Boolean = true
    const val CLOSE_CATEGORY_ON_CARD_SELECTION: Boolean = true

    fun clearSelectedCardsOnPlay(value: Boolean?): Boolean =
        value ?: CLEAR_SELECTED_CARDS_ON_PLAY

    fun closeCategoryOnCardSelection(value: Boolean?): Boolean =
        value ?: CLOSE_CATEGORY_ON_CARD_SELECTION
}
