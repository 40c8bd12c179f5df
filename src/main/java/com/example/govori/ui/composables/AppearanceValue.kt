/*
 * Holds a chosen appearance as optional colours, classes and border width.
 */
package com.example.govori.ui.composables

data class AppearanceValue(
    val bgColor: String? = null,
    val bgClass: String? = null,
    val textColor: String? = null,
    val textClass: String? = null,
    val borderWidth: Int = 0
)
