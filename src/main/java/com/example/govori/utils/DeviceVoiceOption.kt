/*
 * Holds one selectable device voice with its gender and availability flags.
 */
package com.example.govori.utils

import android.speech.tts.Voice

data class DeviceVoiceOption(
    val voice: Voice,
    val gender: VoiceGender,
    val networkOnly: Boolean,
    val localeDefault: Boolean
)
