/*
 * Lists the six outcomes a workspace switch can report.
 */
package com.example.govori.data.repository

enum class WorkspaceSwitchResult {
    LOCAL,
    SERVER_CACHED,
    SERVER_NEEDS_DOWNLOAD,
    SERVER_WITHOUT_SESSION,
    SERVER_WITHOUT_PLAN,
    SERVER_NOT_ON_DEVICE,
}
