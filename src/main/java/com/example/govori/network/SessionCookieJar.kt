/*
 * Keeps OkHttp cookies in memory, keyed by request host, and mirrors them to private
 * SharedPreferences. Construction reloads what was stored. Each response merges its cookies and
 * rewrites the whole store. Request, CSRF and session lookups read only the map, under the same
 * lock as writes. Stored strings keep only name, value, domain and path, so reloaded cookies carry
 * the builder's default expiry.
 */
package com.example.govori.network

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class SessionCookieJar(private val context: Context) : CookieJar {
    /**
     * Lookups match the exact request host only; cookies under a parent domain's host key are not
     * returned.
     */
    private val cookieStore: MutableMap<String, List<Cookie>> = mutableMapOf()
    private val prefs: SharedPreferences =
        context.getSharedPreferences("cookies", Context.MODE_PRIVATE)

    init {
        loadCookies()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val current = cookieStore[url.host].orEmpty()
        // The merge also drops any stored cookie that has already expired.
        cookieStore[url.host] = mergeSessionCookies(
            current,
            cookies
        )
        // This persists after every merge, so the preferences always mirror the whole map.
        saveCookies()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return cookieStore[url.host].orEmpty()
    }

    @Synchronized
    fun csrfToken(url: HttpUrl): String? {
        // Expired tokens are skipped; reloaded cookies have the builder's default expiry, so they
        // pass this check.
        return cookieStore[url.host]
            .orEmpty()
            .firstOrNull { it.name == "csrftoken" && it.expiresAt > System.currentTimeMillis() }
            ?.value
    }

    @Synchronized
    fun hasSessionCookie(url: HttpUrl): Boolean {
        return cookieStore[url.host]
            .orEmpty()
            .any { it.name == "sessionid" && it.expiresAt > System.currentTimeMillis() }
    }

    private fun saveCookies() {
        // Clearing first removes hosts that are no longer in the map before every remaining host
        // is rewritten.
        val editor = prefs.edit().clear()
        for ((host, cookies) in cookieStore) {
            val cookieStrings = cookies.map { cookie ->
                "${cookie.name}=${cookie.value};domain=${cookie.domain};path=${cookie.path}"
            }
            editor.putStringSet(host, cookieStrings.toSet())
        }
        editor.apply()
    }

    private fun loadCookies() {
        // Values that are not sets are skipped, and a host whose strings all fail to parse gets no
        // entry.
        prefs.all.forEach { (host, stored) ->
            val set = stored as? Set<*> ?: return@forEach
            val cookies = set.mapNotNull { item ->
                (item as? String)?.let { parseCookie(host, it) }
            }
            if (cookies.isNotEmpty()) {
                cookieStore[host] = cookies
            }
        }
    }

    private fun parseCookie(host: String, cookieString: String): Cookie? {
        return try {
            val parts = cookieString.split(";")
            // The limit keeps any '=' inside the value, so "a=b=c" gives the name a and the value
            // "b=c".
            val nameValue = parts[0].split("=", limit = 2)
            if (nameValue.size != 2) return null

            var domain = ""
            var path = "/"
            parts.drop(1).forEach { part ->
                val trimmed = part.trim()
                when {
                    trimmed.startsWith("domain=") -> domain = trimmed.substringAfter("=")
                    trimmed.startsWith("path=") -> path = trimmed.substringAfter("=")
                }
            }

            // An empty domain falls back to the host key; any builder exception becomes null, and
            // that string is dropped.
            Cookie.Builder()
                .name(nameValue[0])
                .value(nameValue[1])
                .domain(domain.ifEmpty { host })
                .path(path)
                .build()
        } catch (_: Exception) {
            null
        }
    }

    @Synchronized
    fun clearCookies() {
        cookieStore.clear()
        prefs.edit().clear().apply()
    }
}

// Received cookies replace stored ones with the same name, domain and path; expired cookies are dropped.
fun mergeSessionCookies(
    existing: List<Cookie>,
    received: List<Cookie>,
    nowMillis: Long = System.currentTimeMillis(),
): List<Cookie> {
    // For example, if existing holds sessionid and csrftoken and received holds a new sessionid,
    // the old one is removed and the new one is appended after csrftoken.
    val receivedKeys = received.mapTo(mutableSetOf(), Cookie::storageKey)
    return (existing.filterNot { it.storageKey() in receivedKeys } + received)
        .filter { it.expiresAt > nowMillis }
}

private fun Cookie.storageKey(): Triple<String, String, String> =
    Triple(name, domain, path)
