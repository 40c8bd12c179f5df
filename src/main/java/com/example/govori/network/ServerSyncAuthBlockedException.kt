package com.example.govori.network

import java.io.IOException

/**
 * Signals that synchronization cannot proceed because the server session is
 * unavailable; carries the HTTP status code that caused it.
 */
class ServerSyncAuthBlockedException(val httpCode: Int) :
    IOException("Server session unavailable (HTTP $httpCode). Sign in again to resume synchronization.")
