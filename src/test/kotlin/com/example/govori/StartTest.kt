package com.example.govori

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.example.govori.data.AppDatabase
import com.example.govori.data.GroupIds
import com.example.govori.utils.PrefsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * J0: the program's start, from the application through MainActivity, against the replacement server.
 * The first screen is left as a picture in target/screenshots/start-board.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = TestApp.app

    @Before
    fun online() = TestApp.online()

    @After
    fun reset() = TestApp.reset()

    @Test
    fun startSeedsTheDefaultGroupOpensAGuestSessionAndShowsTheBoard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val prefs = PrefsManager(app)
            // The communicator board is the first screen, with the demo bundle's categories (once seeded).
            repeat(500) { if (compose.onAllNodesWithText("Еда").fetchSemanticsNodes().isEmpty()) { Thread.sleep(20); compose.waitForIdle() } }
            compose.onNodeWithText("Еда").assertExists()
            compose.onNodeWithText("Игры").assertExists()
            it.onActivity { activity ->
                val picture = TestApp.drawWindow(activity)
                File("target/screenshots").mkdirs()
                File("target/screenshots/start-board.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            val groupId = prefs.activeGroupId
            assertTrue(GroupIds.isLocal(groupId))
            // Guest session, then the device roster links the local group to its server mirror.
            val groups = AppDatabase.getDatabase(app).groupDao()
            compose.waitUntil(15_000) { compose.waitForIdle(); runBlocking { groups.getServerGroupId(groupId) } != null }
            assertTrue(prefs.guestUserId != null)
            assertEquals(1, runBlocking { groups.countGroups() })
        }
    }
}
