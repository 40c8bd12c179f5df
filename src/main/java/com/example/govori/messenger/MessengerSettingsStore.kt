/*
 * Reads and writes the device-side copy of messenger settings.
 */
package com.example.govori.messenger

interface MessengerSettingsStore {
    fun read(): MessengerSettings
    fun write(settings: MessengerSettings)
}
