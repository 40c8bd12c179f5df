package com.example.govori.jobs

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.govori.MainActivity
import com.example.govori.TestApp
import com.example.govori.data.AppDatabase
import com.example.govori.data.SetEntity
import com.example.govori.utils.PrefsManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J3 (the feed) and J22 (the Jettons token board), on the default local group, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FeedJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = TestApp.app
    private val prefs by lazy { PrefsManager(app) }

    @Before
    fun online() = TestApp.online()

    @After
    fun reset() = TestApp.reset()

    /** The tokens: clickable and, unlike the icon buttons, without a role. */
    private val tokens = hasClickAction() and SemanticsMatcher.keyNotDefined<Role>(SemanticsProperties.Role)

    /** Board → dialogues list → Jettons; the settings sheet sets a new prize set, the lock and the count. */
    private fun openJettons(timeoutSec: Int, count: Int): Int {
        compose.onNodeWithText("Еда").assertExists()
        // A second set to win (the demo set is the active one).
        val prize = runBlocking { AppDatabase.getDatabase(app).setDao().insert(SetEntity(groupId = prefs.activeGroupId, name = "Призы")) }.toInt()
        compose.onNodeWithTag("communicatorToMessengerButton").performClick()
        compose.onNodeWithText("Жетоны").performClick()
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.onNodeWithText("Не выбран").performClick()
        compose.onNodeWithText("Призы").performClick()
        compose.onNodeWithText("Таймаут (сек)").performTextReplacement("$timeoutSec")
        compose.onNodeWithText("Количество").performTextReplacement("$count")
        compose.onNodeWithText("Готово").performScrollTo().performClick()
        compose.onAllNodes(tokens).assertCountEquals(count)
        return prize
    }

    private fun tap(index: Int) {
        compose.onAllNodes(tokens)[index].performClick()
        compose.waitForIdle()
    }

    /** Time passes for the view model's lock (main looper) and the screen's wait (composition clock). */
    private fun pass(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.advanceTimeBy(ms)
    }

    @Test
    fun jettonsAllDoneOpenTheChosenPrizeSet() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val prize = openJettons(timeoutSec = 0, count = 3)
            repeat(3) { tap(it) }
            // All done: the prize set becomes the active one and its (empty) board opens.
            compose.waitUntil(5_000) { prefs.activeSetId == prize }
            compose.onNodeWithTag("playSelectedCardsButton").assertExists()
            compose.onNodeWithText("Еда").assertDoesNotExist()
        }
    }

    @Test
    fun tapsDuringTheLockAndOnADoneTokenAreIgnored() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val prize = openJettons(timeoutSec = 1, count = 2)
            tap(0)
            tap(1) // locked for a second: not counted
            pass(2_000)
            assertNotEquals(prize, prefs.activeSetId)
            tap(0) // already done: not undone
            pass(1_100)
            tap(1)
            pass(1_100)
            compose.waitUntil(5_000) { prefs.activeSetId == prize }
        }
    }
}
