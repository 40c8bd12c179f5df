package com.example.govori.network

/**
 * Decides whether an HTTP `401`/`403` response means the server rejected the session.
 */
object ServerSessionVerdict {

    /** `401` always counts as a rejection; `403` only on session-scoped paths. */
    fun isSessionRejected(httpCode: Int, encodedPath: String): Boolean = when (httpCode) {
        // Any 401 is a rejection regardless of path.
        401 -> true
        // Prefix match, so "/api/me" also covers longer paths such as "/api/me/…"; a 403 elsewhere
        // stays an ordinary permission error.
        403 -> SESSION_SCOPED_PREFIXES.any { encodedPath.startsWith(it) }
        else -> false
    }

    /**
     * Path prefixes on which a `403` is treated as a session rejection.
     */
    private val SESSION_SCOPED_PREFIXES = listOf(
        "/api/v3/sync/",
        "/api/me",
        "/api/v3/device/roster",
    )
}
