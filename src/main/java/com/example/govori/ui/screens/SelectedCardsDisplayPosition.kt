package com.example.govori.ui.screens

/**
 * Two placements of the selected-cards display relative to the grid.
 */
enum class SelectedCardsDisplayPosition {
    ABOVE_GRID,
    BELOW_GRID
}
