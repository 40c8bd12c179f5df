/*
 * Voice option whose value is what the selection and preview states are matched against.
 */
package com.example.govori.ui.screens

data class YandexVoiceOption(
    val value: String,
    val label: String,
    val lang: String,
    val previewText: String,
)
