/*
 * Holds optional background and text colors and classes, all null by default.
 */
package com.example.govori.utils

data class InheritedAppearance(
    val bgColor: String? = null,
    val bgClass: String? = null,
    val textColor: String? = null,
    val textClass: String? = null
)
