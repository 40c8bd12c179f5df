/*
 * Base for the MainActivity job tests: it holds an empty Compose rule that attaches to whichever
 * activity the test launches, switches the stub backend on before each test and resets app state
 * after. Its helpers poll for UI or database state, navigate from the board to admin menu items,
 * fill the auth screen, and call StubServer directly to act as a second device. Tests take each UI
 * step only after a wait has seen the node or data it needs.
 */
package com.example.govori.jobs

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.govori.StubServer
import com.example.govori.TestApp
import com.example.govori.data.AppDatabase
import com.example.govori.utils.PrefsManager
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Steps shared by the account, groups, billing, sync, crash and analytics runs from MainActivity. */
abstract class AccountSyncSteps {
    /**
     * createEmptyComposeRule starts no activity itself; it finds the Compose content of the one
     * ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    protected val app = TestApp.app
    /**
     * A getter, so every use builds a new PrefsManager and reads the stored values afresh.
     */
    protected val prefs get() = PrefsManager(app)
    protected val db get() = AppDatabase.getDatabase(app)
    /**
     * One password for every account, reused by the direct server calls so they can sign in as the
     * same users.
     */
    protected val password = "secret-1"

    @Before
    fun online() = TestApp.online()

    @After
    fun reset() = TestApp.reset()

    /**
     * Twelve characters of a random UUID give each call a new address, so accounts do not clash on
     * the shared stub server.
     */
    protected fun newEmail() = "u${UUID.randomUUID().toString().take(12)}@test.example"

    /**
     * Waits for [condition], idling the main looper between checks: what the app resumes on the main
     * thread (after a network call or a Room query) runs only while the test idles it, which
     * compose.waitUntil does not do here.
     */
    protected fun waitUntil(condition: () -> Boolean) {
        // 1000 retries of 20 ms sleep give about 20 s, plus the time spent idling Compose.
        var left = 1_000
        while (!condition()) {
            // The post-decrement lets 1000 failed checks pass; the 1001st failed check finds left
            // at 0 and throws IllegalStateException.
            check(left-- > 0) { "condition not met within 20 s" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    /**
     * fetchSemanticsNodes returns an empty list when nothing matches, unlike onNodeWithTag, which
     * would fail at once.
     */
    protected fun waitForTag(tag: String) = waitUntil { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    protected fun waitForText(text: String) = waitUntil { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Start: the guest session and the device roster have linked the active group to its server mirror. */
    protected fun awaitServerLink() = waitUntil { runBlocking { db.groupDao().getServerGroupId(prefs.activeGroupId) } != null }

    /** Board → admin (no pattern lock by default) → options menu → [item]. */
    protected fun openFromAdminMenu(item: String) {
        // Each click acts on a screen the previous click opened, so the order is fixed: menu
        // button, then admin options, then the item.
        compose.onNodeWithTag("communicatorMenuButton").performClick()
        compose.onNodeWithTag("adminOptionsButton").performClick()
        compose.onNodeWithTag(item).performClick()
        // Idling lets the chosen screen compose before the caller looks for its nodes.
        compose.waitForIdle()
    }

    /** On the account screen: register or sign in through the auth screen. */
    protected fun signIn(email: String, register: Boolean) {
        compose.onNodeWithTag(if (register) "accountRegisterButton" else "accountLoginButton").performClick()
        compose.onNodeWithTag("authEmailInput").performTextInput(email)
        compose.onNodeWithTag("authPasswordInput").performTextInput(password)
        // Only the registration form has a confirm field, so it is filled only when registering.
        if (register) compose.onNodeWithTag("authConfirmPasswordInput").performTextInput(password)
        compose.onNodeWithTag("authSubmitButton").performClick()
    }

    /** An account registered on another device; gives its session cookie and its group. */
    protected fun otherDeviceAccount(email: String): Pair<String, Int> {
        // Registration needs the password twice, as the app's form asks.
        val body = JSONObject().put("username", email).put("password", password).put("confirm_password", password)
        val answer = StubServer.call("POST", "/api/v3/auth/register", body).second
        // StubServer puts the session cookie in "__cookie"; the user object carries the group
        // created for the account.
        return answer.getString("__cookie") to answer.getJSONObject("user").getInt("group_id")
    }

    /** Another device pushes [changes] to the server group; gives the server's answer. */
    protected fun pushFrom(cookie: String, groupId: Int, changes: JSONObject): JSONObject {
        // The fixed client_id "other-device" marks this push as coming from a device other than
        // the one under test.
        val body = JSONObject().put("group_id", groupId).put("client_id", "other-device").put("changes", changes)
        return StubServer.call("POST", "/api/v3/sync/push", body, cookie).second
    }

    /**
     * One create operation with local_id 1 and the given name, in the shape pushFrom sends as
     * changes.
     */
    protected fun newCard(name: String) =
        JSONObject().put("cards", JSONArray().put(JSONObject().put("operation", "create").put("local_id", 1).put("name", name)))
}
