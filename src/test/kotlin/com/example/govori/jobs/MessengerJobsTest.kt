package com.example.govori.jobs

import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.govori.MainActivity
import com.example.govori.StubServer
import com.example.govori.TestApp
import com.example.govori.data.AppDatabase
import com.example.govori.data.GroupIds
import com.example.govori.jobs.ConversationJobSteps.until
import com.example.govori.utils.PrefsManager
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J4, the messenger of a server group: an account registered and given a plan by the test's own
 * calls, signed in from the app; the same account on another device (plain HTTP) writes as the
 * group's companion.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MessengerJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = TestApp.app
    private val email = "m${UUID.randomUUID().toString().take(12)}@test.example"
    private val password = "secret-1"
    private var groupId = 0

    @Before
    fun account() {
        TestApp.online()
        val register = JSONObject().put("username", email).put("password", password).put("confirm_password", password)
        groupId = StubServer.call("POST", "/api/v3/auth/register", register).second.getJSONObject("user").getInt("group_id")
        StubServer.grantPlan(groupId)
    }

    @After
    fun reset() = TestApp.reset()

    private val other by lazy {
        StubServer.call("POST", "/api/v3/auth/login", JSONObject().put("username", email).put("password", password)).second.getString("__cookie")
    }

    private fun otherCall(method: String, path: String, body: JSONObject? = null) = StubServer.call(method, path, body, other).second

    private fun serverConversation(kind: String): JSONObject = otherCall("GET", "/api/v3/groups/$groupId/conversations")
        .getJSONArray("conversations").let { list -> (0 until list.length()).map(list::getJSONObject) }.single { it.getString("kind") == kind }

    private fun serverMessages(conversationId: Int): List<JSONObject> =
        otherCall("GET", "/api/v3/groups/$groupId/conversations/$conversationId/messages").getJSONArray("messages")
            .let { list -> (0 until list.length()).map(list::getJSONObject) }

    /** Board → admin → account → sign in; the app adopts the account's server group. */
    private fun signIn(scenario: ActivityScenario<MainActivity>) {
        compose.onNodeWithText("Еда").assertExists()
        TestApp.ttsReady()
        // Signed in once the start is done (guest session, device roster linking the local group).
        compose.until { runBlocking { AppDatabase.getDatabase(app).groupDao().getServerGroupId(GroupIds.DEFAULT_LOCAL) } != null }
        compose.onNodeWithTag("communicatorMenuButton").performClick()
        compose.onNodeWithTag("adminOptionsButton").performClick()
        compose.onNodeWithTag("accountMenuItem").performClick()
        compose.onNodeWithTag("accountLoginButton").performClick()
        compose.onNodeWithTag("authEmailInput").performTextInput(email)
        compose.onNodeWithTag("authPasswordInput").performTextInput(password)
        compose.onNodeWithTag("authSubmitButton").performClick()
        // The app's PrefsManager holds the active group in memory; a fresh one reads what it stored.
        compose.until(20_000) { PrefsManager(app).activeGroupId == groupId }
        // Signed in, the form goes back to the account screen; back from there and from admin.
        compose.until { compose.onAllNodesWithTag("authScreen").fetchSemanticsNodes().isEmpty() }
        ConversationJobSteps.back(scenario, 2)
    }

    /** Settings: the dialogues list first, the group conversation on, text (and audio) input for the user. */
    private fun openDialogues(scenario: ActivityScenario<MainActivity>, audio: Boolean = false) {
        ConversationJobSteps.openSettings(compose)
        ConversationJobSteps.chooseMessengerMode(compose, "messengerModeDialogues")
        compose.onNodeWithTag("messengerGroupConversation").performScrollTo().performClick()
        compose.onNodeWithTag("messengerUserInputText").performScrollTo().performClick()
        if (audio) compose.onNodeWithTag("messengerUserInputAudio").performScrollTo().performClick()
        compose.until { otherCall("GET", "/api/v3/groups/$groupId/messenger/settings").getJSONObject("settings").getBoolean("user_input_text") }
        ConversationJobSteps.back(scenario, 3)
    }

    private fun companionProfile() = otherCall("GET", "/api/v3/groups/$groupId/messenger/participant-voices")
        .getJSONArray("participant_voices").let { list -> (0 until list.length()).map(list::getJSONObject) }
        .single { !it.getBoolean("is_student") }.getInt("profile_id")

    @Test
    fun dialoguesListOpensAConversationSendsAndGetsLiveReplies() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signIn(scenario)
            openDialogues(scenario)
            val group = serverConversation("group")
            compose.until { runCatching { compose.onNodeWithText(group.getString("title")).assertExists() }.isSuccess }
            compose.onNodeWithText(group.getString("title")).performClick()

            // A text message goes to the server through the outbox.
            compose.onNodeWithTag("dialogueComposerKeyboard").performClick()
            compose.onNodeWithTag("dialogueComposerInput").performTextInput("Привет")
            compose.onNodeWithTag("dialogueComposerSend").performClick()
            val cid = group.getInt("id")
            compose.until { serverMessages(cid).any { it.getString("text") == "Привет" } }

            // The companion, on another device: typing, then a reply, both live over the socket.
            val companion = companionProfile()
            otherCall("POST", "/api/v3/groups/$groupId/chat/typing",
                JSONObject().put("state", "typing").put("sender", "companion").put("conversation_id", cid).put("client_id", "other-device"))
            compose.until { runCatching { compose.onNodeWithTag("conversationTyping").assertExists() }.isSuccess }
            val reply = JSONObject().put("operation", "create").put("conversation_id", cid).put("sender_profile_id", companion)
                .put("text", "Пойдём гулять?").put("client_message_id", UUID.randomUUID().toString())
            otherCall("POST", "/api/v3/sync/push", JSONObject().put("group_id", groupId).put("client_id", "other-device")
                .put("changes", JSONObject().put("history", JSONArray().put(reply))))
            compose.until { runCatching { compose.onNodeWithText("Пойдём гулять?").assertExists() }.isSuccess }
            // Read receipt: the app marks the reply read on the server.
            compose.until { serverConversation("group").getInt("unread_count") == 0 }
        }
    }
}
