/*
 * Starts crash reporting, then analytics, when the process starts, after the Hilt base class's
 * onCreate has run.
 */
package com.example.govori

import com.example.govori.services.Analytics
import com.example.govori.services.CrashReporter
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class GovoriApplication : Hilt_GovoriApplication() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        Analytics.install(this)
    }
}
