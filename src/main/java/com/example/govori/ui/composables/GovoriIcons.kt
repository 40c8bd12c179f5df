/*
 * Gives screens role names for the Material icons they use, so code refers to the grid or a theme
 * mode and not to a Material icon name.
 */
package com.example.govori.ui.composables

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's named icons, taken from the Material icon set: the communicator grid and the three
 * theme modes.
 */
object GovoriIcons {
    /**
     * Each is a getter that reads the Material property on every access; the object stores
     * nothing.
     */
    val filledGrid: ImageVector get() = Icons.Filled.GridView
    val lightTheme: ImageVector get() = Icons.Filled.LightMode
    val systemTheme: ImageVector get() = Icons.Filled.BrightnessAuto
    val darkTheme: ImageVector get() = Icons.Filled.DarkMode
}
