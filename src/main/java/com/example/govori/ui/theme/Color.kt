/*
 * Declares the colour constants used by the theme: the 80 tones feed the dark scheme, the 40 tones
 * the light scheme, plus a blue pair.
 */
package com.example.govori.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

// Govori app palette
val GovoriBlue = Color(0xFF0D6EFD)
val GovoriBlueOn = Color(0xFFFFFFFF)
