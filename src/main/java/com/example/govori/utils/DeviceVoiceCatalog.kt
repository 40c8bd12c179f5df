/*
 * Builds the list of selectable text-to-speech voices for one language. Voices are matched on the
 * two- or three-letter language code, and those whose features contain "notInstalled" are dropped.
 * Variants whose names differ only by a -local or -network suffix are merged into one option.
 * Options are sorted with locale-default voices first, then by name.
 */
package com.example.govori.utils

import android.speech.tts.Voice
import java.util.Locale

fun buildDeviceVoiceCatalog(
    voices: List<Voice>,
    language: String
): List<DeviceVoiceOption> {
    return voices
        .filter { voice ->
            val voiceLanguage = runCatching { voice.locale.language }.getOrNull() ?: ""
            voiceLanguage.equals(language, ignoreCase = true) ||
                voiceLanguage.equals(threeLetterLanguage(language), ignoreCase = true)
        }
        .filterNot { it.features?.contains("notInstalled") == true }
        .groupBy { voiceIdentity(it.name) }
        .map { (_, variants) ->
            val selected = variants.firstOrNull { !it.isNetworkConnectionRequired }
                ?: variants.first()
            DeviceVoiceOption(
                voice = selected,
                gender = voiceGender(selected.name),
                networkOnly = variants.all { it.isNetworkConnectionRequired },
                localeDefault = isLocaleDefaultVoice(selected)
            )
        }
        .sortedWith(
            compareByDescending<DeviceVoiceOption> { it.localeDefault }
                .thenBy { it.voice.name }
        )
}

fun voiceIdentity(name: String): String =
    name.removeSuffix("-local").removeSuffix("-network")

fun isLocaleDefaultVoice(voice: Voice): Boolean {
    if (voice.features?.contains("legacySetLanguageVoice") == true) return true
    return voice.name.endsWith("-language", ignoreCase = true)
}

fun voiceGender(name: String): VoiceGender =
    when (voiceIdentity(name).lowercase(Locale.ROOT)) {
        "ru-ru-x-rud", "ru-ru-x-ruf" -> VoiceGender.MALE
        "ru-ru-x-dfc", "ru-ru-x-ruc", "ru-ru-x-rue",
        "ru-ru-language" -> VoiceGender.FEMALE
        else -> VoiceGender.UNKNOWN
    }

/**
 * Languages other than these three are compared as given.
 */
private fun threeLetterLanguage(language: String): String =
    when (language.lowercase(Locale.ROOT)) {
        "ru" -> "rus"
        "en" -> "eng"
        "es" -> "spa"
        else -> language
    }
