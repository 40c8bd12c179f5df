package com.example.govori.network

// Data class for speech-to-text response
data class SpeechToTextResponse(val text: String? = null)
