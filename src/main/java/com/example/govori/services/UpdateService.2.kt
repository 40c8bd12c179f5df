package com.example.govori.services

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
    return 0
}
