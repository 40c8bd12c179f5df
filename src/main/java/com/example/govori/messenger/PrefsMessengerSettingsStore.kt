package com.example.govori.messenger

import com.example.govori.utils.PrefsManager

/** Адаптер поверх [PrefsManager] — настройки Мессенджера живут с остальными prefs приложения. */
class PrefsMessengerSettingsStore(private val prefs: PrefsManager) : MessengerSettingsStore {
    /**
     * Reads and writes go straight through to the prefs property, with no caching here, so every
     * call sees the current stored value.
     */
    override fun read(): MessengerSettings = prefs.messengerSettings
    override fun write(settings: MessengerSettings) {
        prefs.messengerSettings = settings
    }
}
