/*
 * Drives MainActivity under Robolectric to check the pattern lock that guards the admin menu:
 * wrong and right patterns at the lock, storing a new pattern from the protection settings, and
 * switching the requirement on and off. Each test launches the activity, taps nodes by test tag,
 * and reads PrefsManager to confirm what was stored. drawPattern is the shared gesture helper. It
 * waits for idle, has TestApp draw the window so the grid knows where its dots are, then sweeps
 * one finger through the dot centres. TestApp.online runs before each test and TestApp.reset after
 * it.
 */
package com.example.govori.jobs

import android.app.Activity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.example.govori.MainActivity
import com.example.govori.TestApp
import com.example.govori.utils.PrefsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J5 and J6: the pattern lock before admin, changing the pattern and switching protection on and off. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProtectionJobsTest {
    /**
     * An empty compose rule starts no activity of its own; each test launches MainActivity through
     * ActivityScenario, and the rule finds the composition that activity sets up.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = TestApp.app

    @Before
    fun online() = TestApp.online()

    @After
    fun reset() = TestApp.reset()

    @Test
    fun rightPatternOpensAdminAndThreeWrongOnesLeave() {
        // Set before launch, so the menu button leads to the lock rather than straight to admin.
        PrefsManager(app).requirePatternForAdmin = true
        // use closes the scenario when the block ends, even when an assertion throws.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithTag("communicatorMenuButton").performClick()
            // Three wrong tries with the top row (0, 1, 2). After attempt 0 the lock shows 2 tries
            // left, and after attempt 1 it shows 1. After attempt 2 nothing is checked, because
            // the lock closes.
            repeat(3) { attempt ->
                compose.drawPattern(scenario, "patternLockGrid", listOf(0, 1, 2))
                if (attempt < 2) compose.onNodeWithText("Осталось попыток: ${2 - attempt}").assertExists()
            }
            // The third wrong pattern leaves the lock for the board; admin never opened.
            compose.waitUntil(5_000) { compose.onAllNodesWithTag("patternLockGrid").fetchSemanticsNodes().isEmpty() }
            // The admin button is absent, so the failed tries did not open admin.
            compose.onNodeWithTag("adminOptionsButton").assertDoesNotExist()
            // The stored default pattern (the middle row) opens admin.
            compose.onNodeWithTag("communicatorMenuButton").performClick()
            compose.drawPattern(scenario, "patternLockGrid", listOf(3, 4, 5))
            compose.onNodeWithTag("adminOptionsButton").assertExists()
            // The lock is not kept under admin: back returns to the board.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithTag("communicatorMenuButton").assertExists()
            compose.onNodeWithTag("patternLockGrid").assertDoesNotExist()
        }
    }

    @Test
    fun changeThePatternAndSwitchProtectionOnAndOff() {
        // Relies on protection being off at launch, so the first toggle click turns it on.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val prefs = PrefsManager(app)
            // Protection is off on a fresh install: the menu opens admin directly.
            openProtectionSettings()
            // With protection off the change-pattern button is hidden, and it appears only after
            // the toggle.
            compose.onNodeWithTag("changePatternButton").assertDoesNotExist()
            compose.onNodeWithTag("requirePatternForAdminSetting").performClick()
            // The stored flag may lag the click, so the test polls it for up to 5 seconds before
            // going on.
            compose.waitUntil(5_000) { prefs.requirePatternForAdmin }
            // A new pattern is drawn twice, then stored.
            compose.onNodeWithTag("changePatternButton").performClick()
            // The same diagonal, 0, 4, 8, is drawn as the pattern and then as its confirmation.
            // Because they match, the change screen closes and the protection toggle shows again.
            compose.drawPattern(scenario, "changePatternGrid", listOf(0, 4, 8))
            compose.drawPattern(scenario, "changePatternGrid", listOf(0, 4, 8))
            compose.onNodeWithTag("requirePatternForAdminSetting").assertExists()
            // The stored pattern is the list of dots in drawing order.
            assertEquals(listOf(0, 4, 8), prefs.patternLock)
            // Back on the board, the lock now wants the new pattern.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Three back presses unwind the screens that openProtectionSettings stacked, ending on
            // the board where the menu button is tapped next.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithTag("communicatorMenuButton").performClick()
            // With protection now on, the menu shows the lock, and the new diagonal opens admin.
            compose.drawPattern(scenario, "patternLockGrid", listOf(0, 4, 8))
            compose.onNodeWithTag("adminOptionsButton").assertExists()
            // Switched off again, the menu goes straight to admin.
            compose.onNodeWithTag("adminOptionsButton").performClick()
            compose.onNodeWithTag("settingsMenuItem").performClick()
            compose.onNodeWithTag("settingsHubProtection").performClick()
            compose.onNodeWithTag("requirePatternForAdminSetting").performClick()
            // Waits until the click has cleared the stored flag before checking that the change
            // button is gone.
            compose.waitUntil(5_000) { !prefs.requirePatternForAdmin }
            compose.onNodeWithTag("changePatternButton").assertDoesNotExist()
        }
    }

    @Test
    fun aConfirmationThatDiffersIsNotStoredAndTheNextDrawingStartsOver() {
        // Starts with protection off, like the test above, so the menu reaches the settings
        // without the lock.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openProtectionSettings()
            compose.onNodeWithTag("requirePatternForAdminSetting").performClick()
            compose.onNodeWithTag("changePatternButton").performClick()
            // The two drawings differ in their second dot (1 against 3), so the confirmation fails
            // and the mismatch message shows.
            compose.drawPattern(scenario, "changePatternGrid", listOf(0, 1))
            compose.drawPattern(scenario, "changePatternGrid", listOf(0, 3))
            compose.onNodeWithText("Ключи не совпадают. Попробуйте ещё раз").assertExists()
            // A failed confirmation stores nothing, so the default middle row is still the
            // pattern.
            assertEquals(listOf(3, 4, 5), PrefsManager(app).patternLock)
            // After a mismatch the next drawing is a new first pattern, confirmed by the one after.
            compose.drawPattern(scenario, "changePatternGrid", listOf(2, 5, 8))
            compose.drawPattern(scenario, "changePatternGrid", listOf(2, 5, 8))
            // The grid leaving the tree shows that the change screen closed after a matching
            // confirmation.
            compose.onNodeWithTag("changePatternGrid").assertDoesNotExist()
            assertEquals(listOf(2, 5, 8), PrefsManager(app).patternLock)
        }
    }

    /**
     * Opens admin straight from the menu button, so it works only while protection is off.
     */
    private fun openProtectionSettings() {
        compose.onNodeWithTag("communicatorMenuButton").performClick()
        compose.onNodeWithTag("adminOptionsButton").performClick()
        compose.onNodeWithTag("settingsMenuItem").performClick()
        compose.onNodeWithTag("settingsHubProtection").performClick()
    }
}

/**
 * Draws [dots] (0–8, row by row) on the pattern grid tagged [tag]. The grids learn their dot
 * positions while drawing, so the window is drawn first; the finger moves in small steps so each
 * dot's hit circle sees it.
 */
private fun <A : Activity> ComposeTestRule.drawPattern(scenario: ActivityScenario<A>, tag: String, dots: List<Int>) {
    // Lets pending recomposition finish, so the tagged grid exists before the window is drawn.
    waitForIdle()
    // Drawing the window is how the grid learns its dot positions; without it a touch would find
    // no dots.
    scenario.onActivity { TestApp.drawWindow(it) }
    onNodeWithTag(tag).performTouchInput {
        // Splits each side into sixths. Column dot % 3 and row dot / 3 map 0, 1, 2 to 1/6, 3/6 and
        // 5/6. For dot 4 that is (width/2, height/2), and for dot 8 it is (5·width/6, 5·height/6).
        fun center(dot: Int) = Offset(width * (dot % 3 * 2 + 1) / 6f, height * (dot / 3 * 2 + 1) / 6f)
        // dots must not be empty, because first() throws on an empty list.
        var at = center(dots.first())
        down(at)
        for (next in dots.drop(1).map(::center)) {
            // Twenty equal steps along a straight line; at step 20 the finger sits exactly on the
            // next centre, which then starts the following segment.
            for (step in 1..20) moveTo(lerp(at, next, step / 20f))
            at = next
        }
        // Lifting the finger ends the gesture.
        up()
    }
    // Waits for the grid's reaction to the gesture to settle before the caller asserts.
    waitForIdle()
}
