package com.example.govori

import android.app.Application
import com.example.govori.services.Analytics
import com.example.govori.services.CrashReporter
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class GovoriApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        Analytics.install(this)
    }
}
