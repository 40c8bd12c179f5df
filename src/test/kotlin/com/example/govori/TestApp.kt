package com.example.govori

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.speech.tts.TextToSpeech
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.example.govori.data.AppDatabase
import com.example.govori.utils.PrefsManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech

/** Shared steps of the tests that run the app from MainActivity. */
object TestApp {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The device is online (Robolectric's default network lacks the internet capability) and the server is up. */
    fun online() {
        StubServer.start()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The device's TextToSpeech reports ready, as a real engine does after binding. */
    fun ttsReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /** Draws the activity's window into a bitmap; under @GraphicsMode(NATIVE) it is the picture a person sees. */
    fun drawWindow(activity: Activity): Bitmap = activity.window.decorView.let { root ->
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    fun lastSpoken(): String? = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText }

    /** Each test starts from a fresh install: no database, no preferences, no session cookie. */
    fun reset() {
        AppDatabase.getDatabase(app).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase("app_database")
        app.getSharedPreferences(PrefsManager.PREFS_NAME, 0).edit().clear().commit()
        app.getSharedPreferences("cookies", 0).edit().clear().commit()
        // FileProvider caches its roots per authority in a static map; each test has a new data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
