/*
 * Lists the sync servers the app can target, each with a host used for matching, a base URL and a
 * display title. fromHost maps free-form host or URL text back to an entry by comparing a
 * normalized form against each entry's host.
 */
package com.example.govori.network

import com.example.govori.BuildConfig
import java.util.Locale

enum class SyncServer(
    val host: String,
    val baseUrl: String,
    val title: String,
) {
    PRODUCTION(
        host = "app.lumen.example",
        baseUrl = "https://app.lumen.example/",
        title = "app.lumen.example",
    ),
    TEST(
        host = "test.lumen.example",
        baseUrl = "https://test.lumen.example/",
        title = "test.lumen.example",
    ),
    LOCALHOST(
        host = "192.168.0.11:8000",
        baseUrl = "http://192.168.0.11:8000/",
        title = "Локальная сеть",
    ),
    /** The server this build is set to (BuildConfig.SYNC_SERVER_BASE_URL). */
    CONFIGURED(
        host = BuildConfig.SYNC_SERVER_HOST,
        baseUrl = BuildConfig.SYNC_SERVER_BASE_URL,
        title = BuildConfig.SYNC_SERVER_HOST,
    );

    companion object {
        fun fromHost(value: String?): SyncServer? {
            // Trims, drops any scheme and path, then lowercases, so a full URL reduces to host
            // plus any port; null input stays null.
            val normalizedHost = value
                ?.trim()
                ?.substringAfter("://")
                ?.substringBefore('/')
                ?.lowercase(Locale.ROOT)

            // The earliest declared match wins, and null or unknown text yields null.
            return entries.firstOrNull { it.host == normalizedHost }
        }
    }
}
