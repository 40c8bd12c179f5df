package com.example.govori.network

import okhttp3.Cookie

// Received cookies replace stored ones with the same name, domain and path; expired cookies are dropped.
fun mergeSessionCookies(
    existing: List<Cookie>,
    received: List<Cookie>,
    nowMillis: Long = System.currentTimeMillis(),
): List<Cookie> {
    // Keys from the received batch mark which stored cookies are replaced, so a cookie received
    // with a past expiry still evicts its stored copy before being filtered out.
    val receivedKeys = received.mapTo(mutableSetOf(), Cookie::storageKey)
    return (existing.filterNot { it.storageKey() in receivedKeys } + received)
        .filter { it.expiresAt > nowMillis }
}

/**
 * Name, domain and path together identify a cookie; same-named cookies on different paths are kept
 * apart.
 */
private fun Cookie.storageKey(): Triple<String, String, String> =
    Triple(name, domain, path)
