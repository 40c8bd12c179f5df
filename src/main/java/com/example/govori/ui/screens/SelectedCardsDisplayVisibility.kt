package com.example.govori.ui.screens

/**
 * Two visibility modes for the selected-cards display: ALWAYS or WHEN_NOT_EMPTY.
 */
enum class SelectedCardsDisplayVisibility {
    ALWAYS,
    WHEN_NOT_EMPTY
}
