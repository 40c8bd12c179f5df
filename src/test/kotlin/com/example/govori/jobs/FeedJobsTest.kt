/*
 * Robolectric tests of the feed start screen and the Jettons token board, launched from
 * MainActivity on a 411×891 dp screen. Each test starts online and reaches its screen through the
 * settings hub or the messenger button. It then checks the outcome both on screen and in the Room
 * history or the PrefsManager state. history runs a fresh query on every read, so it can sit
 * inside until polls. The Jettons tests move time forward by hand with pass, because the token
 * lock and the screen's wait run on two separate clocks.
 */
package com.example.govori.jobs

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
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
import com.example.govori.TestApp
import com.example.govori.jobs.ConversationJobSteps.until
import com.example.govori.data.AppDatabase
import com.example.govori.data.SetEntity
import com.example.govori.utils.PrefsManager
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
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
    /**
     * Created lazily on first use inside a test, after TestApp.app exists, and then reused for
     * every later read in that test.
     */
    private val prefs by lazy { PrefsManager(app) }

    @Before
    fun online() = TestApp.online()

    @After
    fun reset() = TestApp.reset()

    /**
     * A getter, so every read runs a new blocking query on the active group's history. The until
     * polls below need this to see rows the app writes after the test started.
     */
    private val history get() = runBlocking { AppDatabase.getDatabase(app).communicatorHistoryDao().getAllHistoryList(prefs.activeGroupId) }

    /** Settings: cards go to the phrase strip, the start screen is the feed (with the microphone if [audio]). */
    private fun openFeed(scenario: ActivityScenario<MainActivity>, audio: Boolean = false) {
        // The seeded board must show first, because openSettings starts from the board's menu
        // button.
        compose.until { compose.onAllNodesWithText("Еда").fetchSemanticsNodes().isNotEmpty() }
        TestApp.ttsReady()
        ConversationJobSteps.openSettings(compose)
        compose.onNodeWithTag("settingsHubAppearance").performClick()
        compose.onNodeWithTag("cardClickAddToSelected").performClick()
        // One back leaves the appearance screen for the hub, where chooseMessengerMode starts.
        ConversationJobSteps.back(scenario)
        ConversationJobSteps.chooseMessengerMode(compose, "messengerModeFeed")
        // performScrollTo runs first, because on this screen size the audio option may sit below
        // what is visible.
        if (audio) compose.onNodeWithTag("messengerUserInputAudio").performScrollTo().performClick()
        // Three backs undo what openSettings and chooseMessengerMode opened. The start screen they
        // return to is now the feed.
        ConversationJobSteps.back(scenario, 3)
        compose.onNodeWithText("Моя лента").assertExists()
    }

    @Test
    fun feedSendsTypedAndCardDraftsReplaysCopiesAndDeletes() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openFeed(scenario)
            // A typed draft.
            compose.onNodeWithTag("dialogueComposerKeyboard").performClick()
            compose.onNodeWithTag("dialogueComposerInput").performTextInput("Хочу гулять")
            compose.onNodeWithTag("dialogueComposerSend").performClick()
            // Waits until the typed text is stored as a history row. single then also proves it
            // was stored only once.
            compose.until { history.any { it.text == "Хочу гулять" } }
            val typed = history.single { it.text == "Хочу гулять" }
            // A feed message is stored on the dialogue channel with no conversation id. This is
            // what sets it apart from messenger rows.
            assertEquals("dialogue" to null, typed.channel to typed.conversationId)
            compose.until { compose.onAllNodesWithTag("feedMessage_${typed.id}").fetchSemanticsNodes().isNotEmpty() }
            // Comparing lastSpoken after the send shows that sending also spoke the text; openFeed
            // made TTS ready for this.
            compose.until { TestApp.lastSpoken() == "Хочу гулять" }

            // A card draft, picked in the communicator panel: the phrase lands in the feed and the panel closes.
            compose.onNodeWithTag("dialogueComposerCardsCta").performClick()
            compose.until { compose.onAllNodesWithText("Еда").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Еда").performClick()
            compose.until { compose.onAllNodesWithText("Яблоко").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Яблоко").performClick()
            compose.onNodeWithTag("playSelectedCardsButton").performClick()
            // With one card picked, the history row's cardIdsCsv equals that card's id as a
            // string, which the poll below matches.
            val appleCard = runBlocking { AppDatabase.getDatabase(app).cardDao().getAllCardsList(prefs.activeGroupId) }.single { it.name == "Яблоко" }
            compose.until { history.any { it.cardIdsCsv == "${appleCard.id}" } }
            // The phrase is the server's sentence, or the card's name when generation is unavailable.
            val apple = history.single { it.cardIdsCsv == "${appleCard.id}" }
            assertTrue(apple.text.startsWith("Яблоко"))
            compose.until { TestApp.lastSpoken() == apple.text }
            // The card node is searched in the unmerged tree, because in the merged tree it is
            // folded into its message.
            compose.until { compose.onAllNodesWithTag("feedMessageCard_${apple.id}_${appleCard.id}", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("feedCommunicatorPanel").assertDoesNotExist()

            // Tap replays (sends again and speaks); hold → copy; hold → delete, confirmed.
            compose.onNodeWithTag("feedMessage_${typed.id}").performClick()
            // A replay adds a second row with the same text instead of reusing the first, hence
            // the count of 2.
            compose.until { history.count { it.text == "Хочу гулять" } == 2 }
            compose.until { TestApp.lastSpoken() == "Хочу гулять" }
            compose.onNodeWithTag("feedMessage_${typed.id}").performTouchInput { longClick() }
            compose.onNodeWithTag("dialogueMessageAction_COPY").performClick()
            // The system clipboard service is read back directly. Its first item must be the
            // copied message text.
            val clipboard = app.getSystemService(ClipboardManager::class.java)!!
            assertEquals("Хочу гулять", clipboard.primaryClip!!.getItemAt(0).text)
            compose.onNodeWithTag("feedMessage_${typed.id}").performTouchInput { longClick() }
            compose.onNodeWithTag("dialogueMessageAction_DELETE").performClick()
            compose.onNodeWithTag("feedDeleteConfirm").performClick()
            // Both the row and the bubble must disappear. The second poll waits for the feed to
            // recompose without it.
            compose.until { history.none { it.id == typed.id } }
            compose.until { compose.onAllNodesWithTag("feedMessage_${typed.id}").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun theComposerRefusesABlankOrTooLongDraft() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openFeed(scenario)
            compose.onNodeWithTag("dialogueComposerKeyboard").performClick()
            // A draft of only spaces counts as blank, so Send stays disabled.
            compose.onNodeWithTag("dialogueComposerInput").performTextInput("   ")
            compose.onNodeWithTag("dialogueComposerSend").assertIsNotEnabled()
            // The replacement swaps out the spaces. 501 characters is one past the 500-character
            // limit the blocked message names, so the message text and the disabled Send are both
            // checked.
            compose.onNodeWithTag("dialogueComposerInput").performTextReplacement("а".repeat(501))
            compose.onNodeWithTag("dialogueComposerBlocked").assertTextEquals("Сообщение должно быть не длиннее 500 символов")
            compose.onNodeWithTag("dialogueComposerSend").assertIsNotEnabled()
        }
    }

    @Test
    fun dictationIsRefusedForALocalGroup() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openFeed(scenario, audio = true)
            compose.onNodeWithTag("dialogueComposerMic").performClick()
            compose.onNodeWithTag("feedError").assertTextContains("в локальном режиме они недоступны", substring = true)
            compose.onNodeWithContentDescription("Диктовка", useUnmergedTree = true).assertExists()
        }
    }

    /** The tokens: clickable and, unlike the icon buttons, without a role. */
    private val tokens = hasClickAction() and SemanticsMatcher.keyNotDefined<Role>(SemanticsProperties.Role)

    /** Board → dialogues list → Jettons; the settings sheet sets a new prize set, the lock and the count. */
    private fun openJettons(timeoutSec: Int, count: Int): Int {
        compose.until { compose.onAllNodesWithText("Еда").fetchSemanticsNodes().isNotEmpty() }
        // A second set to win (the demo set is the active one).
        val prize = runBlocking { AppDatabase.getDatabase(app).setDao().insert(SetEntity(groupId = prefs.activeGroupId, name = "Призы")) }.toInt()
        compose.onNodeWithTag("communicatorToMessengerButton").performClick()
        compose.onNodeWithText("Жетоны").performClick()
        compose.onNodeWithContentDescription("Настройки").performClick()
        // The prize field starts unselected. The wait below lets the new set appear in the list
        // before it is picked.
        compose.onNodeWithText("Не выбран").performClick()
        compose.until { compose.onAllNodesWithText("Призы").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Призы").performClick()
        // The timeout is in seconds. With 0, three back-to-back taps all count in the all-done
        // test. With 1, a second tap right after the first is ignored.
        compose.onNodeWithText("Таймаут (сек)").performTextReplacement("$timeoutSec")
        compose.onNodeWithText("Количество").performTextReplacement("$count")
        compose.onNodeWithText("Готово").performScrollTo().performClick()
        // Right after the sheet closes, the board must show exactly count tokens.
        compose.onAllNodes(tokens).assertCountEquals(count)
        return prize
    }

    private fun tap(index: Int) {
        // Tokens are picked by their position in tree order. waitForIdle lets the tap's state
        // change settle before the next step.
        compose.onAllNodes(tokens)[index].performClick()
        compose.waitForIdle()
    }

    /** Time passes for the view model's lock (main looper) and the screen's wait (composition clock). */
    private fun pass(ms: Long) {
        // idleFor runs the main-looper tasks due within ms, and advanceTimeBy moves Compose's
        // clock by the same amount. Moving only one clock would leave the lock and the screen's
        // wait out of step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.advanceTimeBy(ms)
    }

    @Test
    fun jettonsAllDoneOpenTheChosenPrizeSet() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val prize = openJettons(timeoutSec = 0, count = 3)
            // tap(it) taps tokens 0, 1 and 2 once each.
            repeat(3) { tap(it) }
            // All done: the prize set becomes the active one and its (empty) board opens.
            compose.until { prefs.activeSetId == prize }
            // The prize set has no cards, so the seeded category disappears while the board's play
            // button remains.
            compose.onNodeWithTag("playSelectedCardsButton").assertExists()
            compose.onNodeWithText("Еда").assertDoesNotExist()
        }
    }

    @Test
    fun tapsDuringTheLockAndOnADoneTokenAreIgnored() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val prize = openJettons(timeoutSec = 1, count = 2)
            // Timeline with a 1 s lock: tap 0 counts and starts the lock, and the immediate tap 1
            // falls inside it.
            tap(0)
            tap(1) // locked for a second: not counted
            pass(2_000)
            // After 2 s, the prize set is still not active, which shows token 1 was not counted.
            assertNotEquals(prize, prefs.activeSetId)
            // Tapping the done token 0 must neither undo it nor count again. The 1.1 s pass lets
            // any lock from this tap expire before token 1 is tapped.
            tap(0) // already done: not undone
            pass(1_100)
            tap(1)
            pass(1_100)
            // Only now are both tokens done, so the prize set becomes the active one.
            compose.until { prefs.activeSetId == prize }
        }
    }
}
