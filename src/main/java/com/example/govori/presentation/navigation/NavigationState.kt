/*
 * Snapshot of navigation: the current screen, the back stack and status flags. It starts at
 * Screen.Main with an empty stack.
 */
package com.example.govori.presentation.navigation

import com.example.govori.Screen

data class NavigationState(
    val currentScreen: Screen = Screen.Main,
    val navigationStack: List<Screen> = emptyList(),
    val canNavigateBack: Boolean = false,
    val isLoading: Boolean = false
)
