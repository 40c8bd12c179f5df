/*
 * The two behaviors that the card click resolvers choose between.
 */
package com.example.govori.ui.screens

enum class CardClickBehavior {
    PLAY_AUDIO,
    ADD_TO_SELECTED,
}
