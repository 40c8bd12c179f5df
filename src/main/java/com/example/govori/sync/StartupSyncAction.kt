/*
 * Lists the three actions a startup sync can choose between.
 */
package com.example.govori.sync

enum class StartupSyncAction {
    NONE,
    INCREMENTAL_PULL,
    FULL_DOWNLOAD
}
