/*
 * Enumerates two view modes, LIST and GRID, with no further data.
 */
package com.example.govori.presentation.screens.admin

enum class AdminViewMode {
    LIST,
    GRID
}
