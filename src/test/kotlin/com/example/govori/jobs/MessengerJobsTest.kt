/*
 * Robolectric tests of a server group's messenger, run against StubServer. Before each test, a new
 * random email is registered and given a plan, and the test keeps its group id. signIn logs the
 * app into that account. openDialogues then changes the messenger options one at a time, waiting
 * for each saved result before the next change. A second login's cookie stands in for the other
 * device: plain StubServer calls made with it write as the companion and read back what the app
 * sent. Waits use the looper-driving until from ConversationJobSteps, so the app's coroutines and
 * socket events can progress.
 */
package com.example.govori.jobs

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import com.example.govori.MainActivity
import com.example.govori.StubServer
import com.example.govori.TestApp
import com.example.govori.data.AppDatabase
import com.example.govori.data.GroupIds
import com.example.govori.jobs.ConversationJobSteps.until
import com.example.govori.messenger.MessengerMode
import com.example.govori.network.RealtimeState
import com.example.govori.utils.PrefsManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
    /**
     * Random for each test instance, so every test registers a new account. The local part is m
     * followed by the first 12 characters of a UUID.
     */
    private val email = "m${UUID.randomUUID().toString().take(12)}@test.example"
    private val password = "secret-1"
    /**
     * Set in account() from the register reply. Every server path and the sign-in wait use it.
     */
    private var groupId = 0

    @Before
    fun account() {
        TestApp.online()
        val register = JSONObject().put("username", email).put("password", password).put("confirm_password", password)
        // call returns a pair whose second element is the JSON body. In that body, user.group_id
        // is the new account's group.
        groupId = StubServer.call("POST", "/api/v3/auth/register", register).second.getJSONObject("user").getInt("group_id")
        StubServer.grantPlan(groupId)
    }

    @After
    fun reset() = TestApp.reset()

    /**
     * Logs in lazily, once per test, on first use. The reply's __cookie field is the session that
     * otherCall passes with every request.
     */
    private val other by lazy {
        StubServer.call("POST", "/api/v3/auth/login", JSONObject().put("username", email).put("password", password)).second.getString("__cookie")
    }

    private fun otherCall(method: String, path: String, body: JSONObject? = null) = StubServer.call(method, path, body, other).second

    /**
     * Lists the group's conversations and requires exactly one of the given kind. single throws if
     * there are none or several.
     */
    private fun serverConversation(kind: String): JSONObject = otherCall("GET", "/api/v3/groups/$groupId/conversations")
        .getJSONArray("conversations").let { list -> (0 until list.length()).map(list::getJSONObject) }.single { it.getString("kind") == kind }

    /**
     * Fetched again on every call, so it can be polled inside until.
     */
    private fun serverMessages(conversationId: Int): List<JSONObject> =
        otherCall("GET", "/api/v3/groups/$groupId/conversations/$conversationId/messages").getJSONArray("messages")
            .let { list -> (0 until list.length()).map(list::getJSONObject) }

    /** Board → admin → account → sign in; the app adopts the account's server group. */
    private fun signIn(scenario: ActivityScenario<MainActivity>) {
        compose.until { compose.onAllNodesWithText("Еда").fetchSemanticsNodes().isNotEmpty() }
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

    /**
     * Settings: cards go to the phrase strip; the dialogues list first, the group conversation on,
     * text (and audio) input for the user.
     */
    private fun openDialogues(scenario: ActivityScenario<MainActivity>, audio: Boolean = false) {
        ConversationJobSteps.openSettings(compose)
        compose.onNodeWithTag("settingsHubAppearance").performClick()
        compose.onNodeWithTag("cardClickAddToSelected").performClick()
        ConversationJobSteps.back(scenario)
        // Each change goes to the server, and the app keeps the server's reply (it stores what it shows): the next
        // change waits for it, so no older reply lands last.
        val settings = { PrefsManager(app).messengerSettings }
        ConversationJobSteps.chooseMessengerMode(compose, "messengerModeDialogues")
        // Picking the dialogues list stores MessengerMode.MESSENGER. Waiting for it keeps this
        // change's reply from landing after the next change.
        compose.until { settings().mode == MessengerMode.MESSENGER }
        // Each option is scrolled to before the click, because the options lie further down the
        // messenger screen.
        compose.onNodeWithTag("messengerGroupConversation").performScrollTo().performClick()
        compose.until { settings().groupConversationEnabled }
        compose.onNodeWithTag("messengerUserInputText").performScrollTo().performClick()
        compose.until { settings().userInputText }
        if (audio) {
            compose.onNodeWithTag("messengerUserInputAudio").performScrollTo().performClick()
            compose.until { settings().userInputAudio }
        }
        // Three backs return from the messenger settings to the start screen, which now lists the
        // dialogues.
        ConversationJobSteps.back(scenario, 3)
    }

    /**
     * Reads the participant voices from the server and takes the one participant that is not the
     * student. single throws unless there is exactly one. Its profile_id becomes the reply's
     * sender below.
     */
    private fun companionProfile() = otherCall("GET", "/api/v3/groups/$groupId/messenger/participant-voices")
        .getJSONArray("participant_voices").let { list -> (0 until list.length()).map(list::getJSONObject) }
        .single { !it.getBoolean("is_student") }.getInt("profile_id")

    /** Signed in, the dialogues list first; opens the group conversation and returns its server id. */
    private fun openGroupConversation(scenario: ActivityScenario<MainActivity>, audio: Boolean = false): Int {
        signIn(scenario)
        openDialogues(scenario, audio)
        val group = serverConversation("group")
        // runCatching turns the assertion error for a missing node into false, so the poll retries
        // until the title is listed.
        compose.until { runCatching { compose.onNodeWithText(group.getString("title")).assertExists() }.isSuccess }
        compose.onNodeWithText(group.getString("title")).performClick()
        // The composer shows once the conversation has loaded.
        compose.until { compose.onAllNodesWithTag("dialogueComposerKeyboard").fetchSemanticsNodes().isNotEmpty() }
        return group.getInt("id")
    }

    /** A message bubble (its tag names the message's local or server key) showing [text]. */
    private fun bubbleWith(text: String) =
        SemanticsMatcher("a message bubble") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("conversationMessage_") == true } and
            /**
             * Matches on the tag's prefix plus hasText, since the key after conversationMessage_
             * is not known in advance.
             */
            hasText(text)

    /**
     * onNode fails if more than one bubble shows the text, so each text must be unique on screen.
     */
    private fun bubble(text: String) = compose.onNode(bubbleWith(text))

    @Test
    fun dialoguesListOpensAConversationSendsAndGetsLiveReplies() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val cid = openGroupConversation(scenario)
            // A text message goes to the server through the outbox.
            compose.onNodeWithTag("dialogueComposerKeyboard").performClick()
            compose.onNodeWithTag("dialogueComposerInput").performTextInput("Привет")
            compose.onNodeWithTag("dialogueComposerSend").performClick()
            // The message counts as sent once the server lists it, read through the other device's
            // session.
            compose.until { serverMessages(cid).any { it.getString("text") == "Привет" } }

            // The companion, on another device: typing, then a reply, both live over the socket.
            val companion = companionProfile()
            // Typing is not replayed: it reaches the app only once its socket has joined the group's room.
            compose.until { var joined = false; scenario.onActivity { joined = it.activityMainViewModel.messengerRealtime.state.value == RealtimeState.JOINED }; joined }
            // The typing signal names the conversation and a client_id other than the app's, so it
            // reaches the app as another device's event.
            otherCall("POST", "/api/v3/groups/$groupId/chat/typing",
                JSONObject().put("state", "typing").put("sender", "companion").put("conversation_id", cid).put("client_id", "other-device"))
            compose.until { runCatching { compose.onNodeWithTag("conversationTyping").assertExists() }.isSuccess }
            // A create operation pushed through sync, as another device would push it.
            // client_message_id is a fresh UUID, so every run sends a new message.
            val reply = JSONObject().put("operation", "create").put("conversation_id", cid).put("sender_profile_id", companion)
                .put("text", "Пойдём гулять?").put("client_message_id", UUID.randomUUID().toString())
            otherCall("POST", "/api/v3/sync/push", JSONObject().put("group_id", groupId).put("client_id", "other-device")
                .put("changes", JSONObject().put("history", JSONArray().put(reply))))
            compose.until { runCatching { compose.onNodeWithText("Пойдём гулять?").assertExists() }.isSuccess }
            // Read receipt: the app marks the reply read on the server.
            compose.until { serverConversation("group").getInt("unread_count") == 0 }
        }
    }

    @Test
    fun ownMessagesAreEditedAndDeletedAndCardsAreSent() {
        // A card of the group, made on the other device.
        otherCall("POST", "/api/v3/groups/$groupId/chat/cards", JSONObject().put("name", "Яблоко").put("arasaac_id", 2003))
        // The card is created before the launch, so it already belongs to the group when the app
        // starts.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val cid = openGroupConversation(scenario)
            compose.onNodeWithTag("dialogueComposerKeyboard").performClick()
            compose.onNodeWithTag("dialogueComposerInput").performTextInput("Привет")
            compose.onNodeWithTag("dialogueComposerSend").performClick()
            compose.until { serverMessages(cid).any { it.getString("text") == "Привет" } }
            // The message's server id. The edit and delete checks below look it up by this id.
            val sent = serverMessages(cid).single { it.getString("text") == "Привет" }.getInt("id")

            // Hold → edit: the text comes back into the composer; the new text replaces it on the server.
            // The edit needs the message's server id, which the app stores after the push has answered.
            compose.until { compose.onAllNodes(bubbleWith("Привет") and !hasContentDescription("Отправляется")).fetchSemanticsNodes().isNotEmpty() }
            // The long-press opens the action menu, whose items are tagged dialogueMessageAction_
            // plus the action name.
            bubble("Привет").performTouchInput { longClick() }
            compose.onNodeWithTag("dialogueMessageAction_EDIT").performClick()
            compose.onNodeWithTag("dialogueComposerEditing").assertExists()
            compose.onNodeWithTag("dialogueComposerInput").performTextReplacement("Привет всем")
            compose.onNodeWithTag("dialogueComposerSend").performClick()
            // Same server id with the new text, so the edit changed the message in place instead
            // of sending a new one.
            compose.until { serverMessages(cid).single { it.getInt("id") == sent }.getString("text") == "Привет всем" }
            compose.until { compose.onAllNodes(bubbleWith("Привет всем")).fetchSemanticsNodes().isNotEmpty() }

            // Hold → delete, confirmed: gone on the server and from the screen.
            bubble("Привет всем").performTouchInput { longClick() }
            compose.onNodeWithTag("dialogueMessageAction_DELETE").performClick()
            compose.onNodeWithTag("dialogueDeleteConfirm").performClick()
            // none on the id shows the delete reached the server, not just the screen.
            compose.until { serverMessages(cid).none { it.getInt("id") == sent } }
            compose.until { compose.onAllNodes(bubbleWith("Привет всем")).fetchSemanticsNodes().isEmpty() }

            // Cards picked in the communicator panel go out as a card message.
            compose.onNodeWithTag("dialogueComposerCardsCta").performClick()
            compose.until { compose.onAllNodesWithText("Яблоко").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Яблоко").performClick()
            compose.onNodeWithTag("playSelectedCardsButton").performClick()
            compose.until { serverMessages(cid).isNotEmpty() }
            // The text message was deleted, so the card message is the only one and single can
            // take it.
            val message = serverMessages(cid).single()
            assertEquals("cards", message.getString("input_mode"))
            assertEquals("Яблоко", message.getJSONArray("cards").getJSONObject(0).getString("name"))
            // The app's row of it names the card.
            val db = AppDatabase.getDatabase(app)
            val apple = runBlocking { db.cardDao().getAllCardsList(groupId) }.single { it.name == "Яблоко" }
            // Only the messenger row has a conversation id, which tells it apart from any other
            // history rows.
            val row = runBlocking { db.communicatorHistoryDao().getAllHistoryList(groupId) }.single { it.conversationId != null }
            // cardIdsCsv holds the app's local card id, read from the card table.
            assertEquals("${apple.id}", row.cardIdsCsv)
        }
    }

    @Test
    fun dictationFillsTheDraftWithTextAndProposedCards() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val cid = openGroupConversation(scenario, audio = true)
            // The shadow application grants RECORD_AUDIO to the app before the mic is pressed.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // Mic on; the microphone's sound lands in the recorder's file; mic off sends it to speech-to-text.
            compose.until { compose.onAllNodesWithTag("dialogueComposerMic").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("dialogueComposerMic").performClick()
            // Writes 256 bytes into the file the recorder uses, between mic on and mic off.
            File(app.cacheDir, "dialogue-dictation.m4a").writeBytes(ByteArray(256) { it.toByte() })
            // Sets, through the stub's test endpoint, the text that speech-to-text will return,
            // before mic off sends the file.
            StubServer.call("POST", "/__test__/speech-to-text", JSONObject().put("text", "Хочу яблоко"))
            compose.onNodeWithTag("dialogueComposerMic").performClick()
            // The recognised text, and a card proposed for each word (the server's plan: pictograms here).
            compose.until { runCatching { compose.onNodeWithTag("dialogueDraftCard_1").assertExists() }.isSuccess }
            // The draft holds exactly the recognised text. The wait above was for the second
            // proposed card, index 1.
            compose.onNodeWithTag("dialogueComposerInput").assertTextEquals("Хочу яблоко")
            compose.onNodeWithTag("dialogueComposerSend").performClick()
            // Sent as a card message; the pictograms became the group's cards.
            compose.until { serverMessages(cid).isNotEmpty() }
            val message = serverMessages(cid).single()
            val cards = message.getJSONArray("cards").let { list -> (0 until list.length()).map(list::getJSONObject) }
            assertEquals("Хочу яблоко" to "cards", message.getString("text") to message.getString("input_mode"))
            // One card per word, in order and lower-cased: two words give two cards.
            assertEquals(listOf("хочу", "яблоко"), cards.map { it.getString("name") })
            // Every card has a card_id, so each pictogram was saved as one of the group's cards.
            assertTrue(cards.none { it.isNull("card_id") })
        }
    }
}
