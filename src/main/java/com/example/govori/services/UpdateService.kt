/*
 * Checks a sync server for a newer prod APK, throttles those checks with a timestamp in private
 * SharedPreferences, and downloads the APK into the cache directory. checkForUpdate fetches and
 * deserializes the update JSON, or builds a fallback that points at the latest APK.
 * isUpdateAvailable compares that result with the installed package's version using the top-level
 * comparison functions. downloadApk streams the file and reports progress on the main thread. All
 * network calls share one Ktor client, which close releases, so no request should be made after
 * close.
 */
package com.example.govori.services

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.example.govori.BuildConfig
import com.example.govori.api.dto.UpdateInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsChannel
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class UpdateService(private val context: Context) {
    companion object {
        /**
         * Joined at compile time with no separator added, so the build-config value must end with
         * whatever separator comes before "app-builds".
         */
        private const val BASE_URL = BuildConfig.SYNC_SERVER_BASE_URL + "app-builds/apks"
        private const val PREF_LAST_CHECK_TIME = "last_check_time"
    }

    private val TAG = "UpdateService"
    /**
     * One client serves both the JSON check and the APK download. ignoreUnknownKeys lets extra
     * server fields pass, and isLenient accepts loosely formatted JSON.
     */
    internal val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
            })
        }
    }
    private val prefs: SharedPreferences = context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE)

    // Formats the build date of the fallback update info (UTC)
    internal val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    // Check if enough time has passed since last update check
    fun canCheckForUpdate(): Boolean {
        // The default of 0 means a first-ever check always passes, because the elapsed time then
        // equals the current epoch time.
        val lastCheckTime = prefs.getLong(PREF_LAST_CHECK_TIME, 0L)
        // The channel is fixed to "prod" here, so the interval is always 3,600,000 ms.
        val intervalMillis = updateCheckIntervalMillis("prod")
        // Example: with the last check at T and now at T+59 min, 3,540,000 < 3,600,000, so this
        // returns false.
        return System.currentTimeMillis() - lastCheckTime >= intervalMillis
    }

    // Fetch update info from the server
    // Returns the server's UpdateInfo, or null when the check is skipped or fails
    suspend fun checkForUpdate(forceCheck: Boolean = false): UpdateInfo? = withContext(Dispatchers.IO) {
        // forceCheck only bypasses the throttle; a forced check that succeeds still resets the
        // timestamp below.
        if (!forceCheck && !canCheckForUpdate()) {
            Log.d(TAG, "Skipping update check, too soon since last check")
            return@withContext null
        }

        try {
            val response = client.get("$BASE_URL/update-info-prod.json")

            // Any status other than 200 takes the fallback branch, and that branch also records
            // the check time, so throttling applies either way.
            if (response.status.value == 200) {
                val updateInfo = response.body<UpdateInfo>()

                // Update the check timestamp
                prefs.edit().putLong(PREF_LAST_CHECK_TIME, System.currentTimeMillis()).apply()

                updateInfo
            } else {
                // If this info ever reaches name comparison, "Latest" has no digits and parses to
                // [0], so it is never newer than a version with a non-zero segment.
                Log.d(TAG, "update-info.json not found, using fallback")
                // Fallback: assume latest is always available
                val updateInfo = UpdateInfo(
                    versionName = "Latest",
                    apkUrl = "$BASE_URL/latest-prod.apk",
                    releaseDate = dateFormat.format(Date()),
                    releaseNotes = "Последняя доступная версия"
                )
                prefs.edit().putLong(PREF_LAST_CHECK_TIME, System.currentTimeMillis()).apply()
                updateInfo
            }
        } catch (e: Exception) {
            // Network and deserialization errors end here without touching the timestamp, so the
            // next call is not throttled.
            Log.e(TAG, "Error checking for update", e)
            null
        }
    }

    // Get current app version name
    // Returns the version name string or "Unknown"
    fun getCurrentVersionName(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // "Unknown" parses to [0] if it is later used in name comparison.
            packageInfo.versionName ?: "Unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Error getting current version name", e)
            "Unknown"
        }
    }

    // Get current app version code (build number)
    // Returns the versionCode integer or 0 if not found
    fun getCurrentVersionCode(): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // toInt keeps only the low 32 bits of longVersionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Error getting current version", e)
            // Returning 0 makes isServerBuildNewer skip code comparison and compare names instead.
            0
        }
    }

    // Check if an update is available based on the server's version vs current
    fun isUpdateAvailable(updateInfo: UpdateInfo): Boolean {
        val isNewer = isServerBuildNewer(
            serverVersionCode = updateInfo.versionCode,
            serverVersionName = updateInfo.versionName,
            currentVersionCode = getCurrentVersionCode(),
            currentVersionName = getCurrentVersionName()
        )
        // The getters run again here only for the log message, which queries the package manager a
        // second time.
        Log.d(TAG, "Update check: current=${getCurrentVersionCode()}/${getCurrentVersionName()}, " +
                "server=${updateInfo.versionCode}/${updateInfo.versionName} -> $isNewer")
        return isNewer
    }

    // Download the APK file and save it to cache directory
    // Reports progress via the onProgress callback
    // Returns the downloaded File object or null on failure
    suspend fun downloadApk(apkUrl: String, onProgress: (downloaded: Long, total: Long) -> Unit): File? =
        withContext(Dispatchers.IO) {
            try {
                val response = client.get(apkUrl)
                // -1 stands for an absent or non-numeric header, and it is passed to onProgress
                // unchanged, so the callback must handle an unknown total.
                val totalBytes = response.headers["Content-Length"]?.toLongOrNull() ?: -1L

                val channel = response.bodyAsChannel()
                // The name is fixed, so each download overwrites the previous file.
                val file = File(context.cacheDir, "update.apk")
                val outputStream = file.outputStream()

                var downloadedBytes = 0L
                val buffer = ByteArray(8192)

                try {
                    // Read from response and write to output stream
                    while (!channel.isClosedForRead) {
                        // Reads at most 8192 bytes per packet. The buffer array only supplies that
                        // size and is never filled.
                        val packet = channel.readRemaining(buffer.size.toLong())
                        while (!packet.exhausted()) {
                            val bytes = packet.readBytes()
                            outputStream.write(bytes)
                            downloadedBytes += bytes.size
                            // Progress is delivered on Main so the callback can touch UI. Each hop
                            // suspends the download until the callback returns.
                            withContext(Dispatchers.Main) {
                                onProgress(downloadedBytes, totalBytes)
                            }
                        }
                    }

                    outputStream.close()
                    file
                } catch (e: Exception) {
                    // Clean up on error
                    outputStream.close()
                    // The partial file is removed before rethrowing, and the outer catch turns the
                    // error into a null result.
                    file.delete()
                    throw e
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error downloading APK", e)
                null
            }
        }

    // Cleanup method to close the HTTP client
    // Call this when the UpdateService is no longer needed
    fun close() {
        // After this, the shared client cannot make requests, so both checkForUpdate and
        // downloadApk would fail into their catch blocks.
        client.close()
    }
}

/**
 * True if serverVersionCode > currentVersionCode (or fallback: serverVersionName > currentVersionName).
 * When both are positive, compares by versionCode; otherwise compares by version name (semver-like).
 */
fun isServerBuildNewer(
    serverVersionCode: Int?,
    serverVersionName: String,
    currentVersionCode: Int,
    currentVersionName: String
): Boolean {
    // Codes win only when the server sent one and both are positive; a null or non-positive code
    // falls back to name comparison.
    if (serverVersionCode != null && serverVersionCode > 0 && currentVersionCode > 0) {
        // Example: server 42 against current 41 returns true, even when the version names say
        // otherwise.
        return serverVersionCode > currentVersionCode
    }
    // Names are compared segment by segment, so "1.10" beats "1.9" where plain string order would
    // not.
    return compareVersionNames(serverVersionName, currentVersionName) > 0
}

/** Check interval: 60 min for prod, 5 min for any other channel. */
fun updateCheckIntervalMillis(channel: String): Long =
    if (channel == "prod") 60 * 60 * 1000L else 5 * 60 * 1000L

/**
 * Parses a version string into numeric segments (e.g. "1.2.3" -> [1,2,3]).
 * Each segment keeps only its leading digits; a segment without them counts as 0.
 */
fun parseVersionParts(version: String): List<Int> =
    version.split(".").map { part ->
        part.trim().takeWhile { it.isDigit() }.toIntOrNull() ?: 0
    }

/**
 * Compares two version strings (e.g. "1.2.3"). Handles differing segment counts.
 * @return positive if version1 > version2, negative if version1 < version2, 0 if equal
 */
fun compareVersionNames(version1: String, version2: String): Int {
    // Example: "1.2.10" against "1.2.3-beta" parses to [1,2,10] and [1,2,3], so the third segment
    // decides and the result is positive.
    val parts1 = parseVersionParts(version1)
    val parts2 = parseVersionParts(version2)
    val maxLen = maxOf(parts1.size, parts2.size)
    // A missing segment counts as 0, so "1.2" equals "1.2.0" and "1.2.1" is newer than "1.2".
    for (i in 0 until maxLen) {
        val p1 = parts1.getOrElse(i) { 0 }
        val p2 = parts2.getOrElse(i) { 0 }
        // The first differing segment decides; later segments are never looked at.
        if (p1 != p2) return p1.compareTo(p2)
    }
    // This also covers two strings with no digits, such as "Unknown" and "Latest", which both
    // parse to [0].
    return 0
}
