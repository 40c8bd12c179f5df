/*
 * A base class for Compose UI tests: every test starts with TestApp.online() and ends with
 * TestApp.reset(). Its helpers wait for a node, by tag or by matcher, before acting on it. They
 * poll against a 15-second deadline, so the app's asynchronous loading can finish between checks.
 */
package com.example.govori.jobs

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.govori.TestApp
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** The steps the content jobs' tests share: a fresh install online, taps by test tag, waits. */
abstract class ContentJobSteps {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun online() = TestApp.online()

    @After
    fun reset() = TestApp.reset()

    /** Taps the node tagged [tag] once it shows (a form or list just opened loads first). */
    fun tap(tag: String) {
        shown(tag)
        compose.onNodeWithTag(tag).performClick()
    }

    /** Waits for [condition], letting the main looper run the app's coroutines in between (waitUntil does not). */
    fun until(condition: () -> Boolean) {
        // The loop polls every 50 ms plus an idle wait. After 15 s, check throws
        // IllegalStateException with its message, which fails the test.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    /**
     * A node counts as shown once at least one node matches. tap's onNodeWithTag still needs
     * exactly one match.
     */
    fun shown(matcher: SemanticsMatcher) = until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    fun shown(tag: String) = shown(hasTestTag(tag))

    /** The board with the demo bundle, once the start has seeded it. */
    fun board() = shown(hasText("Еда"))
}
