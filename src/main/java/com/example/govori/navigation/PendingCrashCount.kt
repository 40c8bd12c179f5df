/*
 * Returns how many crash reports CrashReporter still holds as pending.
 */
package com.example.govori.navigation

import android.content.Context
import com.example.govori.services.CrashReporter

internal suspend fun pendingCrashCount(context: Context): Int {
    return CrashReporter.pending(context).size
}
