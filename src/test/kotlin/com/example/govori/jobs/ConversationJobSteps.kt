/*
 * Navigation helpers shared by the feed and messenger tests. Each helper takes the test's
 * ComposeTestRule or ActivityScenario instead of owning one. openSettings must start on the
 * communicator board, and chooseMessengerMode on the settings hub that openSettings reaches. Waits
 * go through the until extension, which idles Robolectric's main looper on every poll so the app's
 * work can progress.
 */
package com.example.govori.jobs

import android.os.Looper
import java.time.Duration
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.robolectric.Shadows.shadowOf

/** Steps a user takes on the way to the feed and messenger jobs. */
object ConversationJobSteps {
    /** Communicator board → admin → options → settings hub. */
    fun openSettings(compose: ComposeTestRule) {
        // Each click acts on the screen the previous click opened, so the order is fixed.
        // performClick fails if the tag is missing or matches more than one node.
        compose.onNodeWithTag("communicatorMenuButton").performClick()
        compose.onNodeWithTag("adminOptionsButton").performClick()
        compose.onNodeWithTag("settingsMenuItem").performClick()
    }

    /** The settings hub's "Режим общения" screen: picks a mode (its option's tag). */
    fun chooseMessengerMode(compose: ComposeTestRule, modeTag: String) {
        compose.onNodeWithTag("settingsHubMessenger").performClick()
        // The options stay disabled until the screen has loaded the group's settings (from the server for a server group).
        compose.until { compose.onAllNodes(hasTestTag(modeTag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The click comes only after the wait, because clicking a disabled option would not
        // register.
        compose.onNodeWithTag(modeTag).performClick()
        compose.waitForIdle()
    }

    /**
     * Waits for [condition] while the main looper's clock moves on and runs what is posted to it
     * (view-model coroutines resume there; Compose's waitUntil alone does not run it under
     * Robolectric's paused looper).
     */
    fun ComposeTestRule.until(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); condition() }

    /**
     * Presses back through the activity's OnBackPressedDispatcher the given number of times, each
     * press run on the main thread via onActivity. Callers must know how deep the screen stack is.
     */
    fun <A : ComponentActivity> back(scenario: ActivityScenario<A>, times: Int = 1) = repeat(times) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }
}
