package com.example.govori.services

import android.content.Context
import android.os.Build

/**
 * Decides whether this install may update itself, based on the environment
 * and the package that installed the app.
 */
object SelfUpdatePolicy {

    /** Installers whose installs are not self-updated. */
    private val STORE_INSTALLERS = setOf(
        "ru.vk.store",
        "ru.vk.store.tmpl",
        "com.android.vending",
        "com.huawei.appmarket",
        "com.sec.android.app.samsungapps",
        "com.xiaomi.mipicks",
    )

    /**
     * Returns `false` when self-update is unsupported, in the `local`
     * environment, or when the app came from a known store.
     */
    fun isEnabled(
        environment: String,
        installerPackageName: String?,
        selfUpdateSupported: Boolean = false,
    ): Boolean {
        // The default false means callers must opt in explicitly before any other rule applies.
        if (!selfUpdateSupported) return false
        if (environment == "local") return false
        // Blank or whitespace-only installer names count the same as no installer.
        val installer = installerPackageName?.trim().orEmpty()
        if (installer.isEmpty()) return true // no installer recorded, e.g. a sideloaded APK
        return installer !in STORE_INSTALLERS
    }

    fun installerPackageName(context: Context): String? {
        // Any lookup failure, such as an unknown package, becomes null, which isEnabled treats as
        // no installer.
        return runCatching {
            // API 30 introduced getInstallSourceInfo; older releases only have the deprecated
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        }.getOrNull()
    }
}
