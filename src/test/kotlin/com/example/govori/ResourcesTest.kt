package com.example.govori

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun appStringsResolveThroughTheCommittedIds() {
        assertEquals("Говори", app.getString(R.string.app_name))
        assertEquals("ru", app.getString(R.string.demo_bundle_locale))
        // A format string added after the first commit, and one taking the int its caller passes.
        assertEquals(R.string.your_message_title, app.resources.getIdentifier("your_message_title", "string", app.packageName))
        assertEquals("Серверная группа №7", app.getString(R.string.workspace_server_group_name, 7))
    }
}
