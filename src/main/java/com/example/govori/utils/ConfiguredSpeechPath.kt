/*
 * Names the output path a configured speech request actually used.
 */
package com.example.govori.utils

enum class ConfiguredSpeechPath {
    BACKEND_AUDIO,
    LOCAL_TTS
}
