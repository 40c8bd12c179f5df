/*
 * Builds phrases on the communicator board the way a user would, then checks what reaches speech,
 * history, usage counts and token balances. Unlike the card and category tests, this class has its
 * own compose rule and helpers. tap and await spin Robolectric's main looper under a 30-second
 * limit. play clears the last spoken text, taps play, waits for speech and then signals the
 * utterance done. Most tests go online, wait for a guest session cookie, make taps add cards to
 * the strip, and compare server balances before and after. Each test ends with TestApp.reset.
 */
package com.example.govori.jobs

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.example.govori.MainActivity
import com.example.govori.StubServer
import com.example.govori.TestApp
import com.example.govori.data.AppDatabase
import com.example.govori.data.SetCardCrossRef
import com.example.govori.data.SetEntity
import com.example.govori.network.TokenWalletConfig
import com.example.govori.presentation.viewmodel.SelectedCardsViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.utils.SpeechPlayback
import com.example.govori.utils.SpeechSource
import com.example.govori.utils.SpeechStage
import com.example.govori.utils.TtsHelper
import java.time.Duration
import org.json.JSONObject
import org.robolectric.shadows.ShadowMediaPlayer
import com.example.govori.utils.PrefsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** J1 and J2: phrases built from cards on the communicator board and on a set's board, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CommunicatorJobsTest {
    /**
     * An empty rule: each test launches the activity with ActivityScenario, and the rule only
     * gives access to its compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = TestApp.app
    private val prefs by lazy { PrefsManager(app) }
    /**
     * A getter, so every access calls getDatabase again instead of holding one reference.
     */
    private val db get() = AppDatabase.getDatabase(app)

    @After
    fun reset() = TestApp.reset()

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        // The demo category Еда appearing shows the board has loaded, and only then is
        // TestApp.ttsReady called.
        await { compose.onAllNodesWithText("Еда").fetchSemanticsNodes().isNotEmpty() }
        TestApp.ttsReady()
    }

    /**
     * first, not firstOrNull: the call throws when no card in the active group has this name.
     */
    private fun card(name: String) = runBlocking { db.cardDao().getAllCardsList(prefs.activeGroupId) }.first { it.name == name }

    private fun cardId(name: String) = card(name).id

    /** Taps the card on the board, opening its category first (the category closes again once a card is added). */
    private fun pick(name: String) {
        // A card with no category is tapped straight from the board. Otherwise its category tile
        // is opened first.
        card(name).categoryId?.let { category -> tap("communicatorCategory_$category") }
        tap("communicatorCard_${cardId(name)}")
    }

    /** The settings view model the screens share (activity-scoped), to change a setting as its screen would. */
    private fun ActivityScenario<MainActivity>.settings(): SettingsViewModel {
        var vm: SettingsViewModel? = null
        // onActivity runs its block on the main thread and returns after it, so vm is set before
        // the !! read.
        onActivity { vm = ViewModelProvider(it)[SettingsViewModel::class.java] }
        return vm!!
    }

    private fun ActivityScenario<MainActivity>.selectedCards(): SelectedCardsViewModel {
        var vm: SelectedCardsViewModel? = null
        onActivity { vm = ViewModelProvider(it)[SelectedCardsViewModel::class.java] }
        return vm!!
    }

    /**
     * The guest counts as signed in once a guest id is stored and the cookie jar holds a
     * sessionid, which serverTokens needs.
     */
    private fun awaitGuestSession() = await { prefs.guestUserId != null && "sessionid=" in appCookie() }

    /** Taps the node tagged [tag] once it shows (a board or list just opened loads first). */
    private fun tap(tag: String) {
        // Waiting on the all-nodes finder avoids onNodeWithTag failing before the node exists.
        await { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performClick()
    }

    /** Admin → settings → display and behaviour: a tap on a card adds it to the phrase; back to admin. */
    private fun tapsAddToThePhrase() {
        tap("communicatorMenuButton")
        tap("adminOptionsButton")
        tap("settingsMenuItem")
        tap("settingsHubAppearance")
        tap("cardClickAddToSelected")
        tap("cardBehaviorSettingsBackButton")
        tap("settingsHubBackButton")
    }

    /** Runs the main looper (where view-model work resumes) until [done] holds. */
    private fun await(done: () -> Boolean) {
        // The loop has a 30 000 ms deadline. Each round idles the main looper, then sleeps 10 ms
        // so background threads can finish and post back.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Plays the strip and waits until the device speaks; then the utterance ends. */
    private fun play(): String {
        // Clearing first means lastSpoken becomes non-null only for this play, not for an earlier
        // one.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText()
        tap("playSelectedCardsButton")
        await { TestApp.lastSpoken() != null }
        // Calls the app's utterance listener with its utterance id, ending the speech the way the
        // engine would.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).utteranceProgressListener.onDone("SPEECH_UTTERANCE_ID")
        compose.waitForIdle()
        return TestApp.lastSpoken()!!
    }

    /** The app's own session cookie, as it keeps it. */
    private fun appCookie() = app.getSharedPreferences("cookies", 0).getStringSet("127.0.0.1", emptySet())!!
        .joinToString("; ") { it.substringBefore(';') }

    /** The guest wallet's balance as the server keeps it. */
    private fun serverTokens() = StubServer.call("GET", "/api/v3/billing/user", cookie = appCookie()).second.getInt("token_balance")

    /** The newest history row (the demo bundle brings a dialogue row of its own). */
    private fun lastHistory() = runBlocking { db.communicatorHistoryDao().getAllHistoryList(prefs.activeGroupId) }.maxBy { it.id }

    @Test
    fun cardsTappedIntoTheStripAreReorderedPlayedAsAServerPhraseAndWrittenToHistory() {
        TestApp.online()
        launch().use {
            awaitGuestSession()
            tapsAddToThePhrase()
            tap("adminToCommunicatorButton")
            // The ids are read up front because the strip tags each selected card by its id.
            val (apple, water, bread) = listOf("Яблоко", "Вода", "Хлеб").map(::cardId)
            pick("Яблоко")
            pick("Вода")
            // A long press and a drag past half its width puts the first card after the second.
            compose.onNodeWithTag("selectedCard_$apple").performTouchInput {
                // Presses, holds 1 000 ms for the long press, then moves 0.6 of the card's width,
                // past the half that swaps it with its neighbour.
                down(center); advanceEventTime(1_000); moveBy(Offset(width * 0.6f, 0f)); up()
            }
            // The drag's events ran a second ahead of the test clock; catch up, or the next tap counts as stale.
            compose.mainClock.advanceTimeBy(1_000)
            // Balance before play: one generated phrase must cost exactly one token.
            val tokens = serverTokens()
            assertEquals("Вода Яблоко.", play())
            assertEquals(tokens - 1, serverTokens())
            val row = lastHistory()
            // The CSV keeps the strip's order after the drag, water then apple, and the row is
            // marked as generated.
            assertEquals(listOf("Вода Яблоко.", "$water,$apple", true), listOf(row.text, row.cardIdsCsv, row.isLlmGenerated))
            // Each played card counts once. Хлеб has not been played yet, so its count is 0.
            assertEquals(listOf(1, 1, 0), listOf("Яблоко", "Вода", "Хлеб").map { card(it).usageCount })
            // The strip empties after play; a second tap takes a card back out; clear empties it.
            compose.onNodeWithTag("selectedCard_$water").assertDoesNotExist()
            // Two taps on Хлеб add it and then take it back out, so it is absent afterwards.
            repeat(2) { pick("Хлеб") }
            compose.onNodeWithTag("selectedCard_$bread").assertDoesNotExist()
            pick("Вода")
            compose.onNodeWithTag("selectedCard_$water").assertExists()
            tap("clearSelectedCardsButton")
            compose.onNodeWithTag("selectedCard_$water").assertDoesNotExist()
        }
    }

    @Test
    fun anEarlierPhraseIsReusedForTheSameCardsAndWithGenerationOffTheWordsAreJoined() {
        TestApp.online()
        launch().use {
            awaitGuestSession()
            // Sets the tap rule through the shared view model rather than through the settings
            // screens the first test walks.
            it.settings().updateCardClickBehavior(CardClickBehavior.ADD_TO_SELECTED)
            val tokens = serverTokens()
            // The same two cards in the same order, twice. The second play must speak the same
            // phrase.
            repeat(2) {
                pick("Яблоко")
                pick("Вода")
                assertEquals("Яблоко Вода.", play())
            }
            // The second play took the phrase from history: one token for both.
            assertEquals(tokens - 1, serverTokens())
            it.settings().updateUseAiPhraseGeneration(false)
            pick("Вода")
            // With generation off, one card is spoken as its bare name, with no full stop, and no
            // token is spent.
            assertEquals("Вода", play())
            assertEquals(tokens - 1, serverTokens())
            assertEquals("Вода" to false, lastHistory().let { row -> row.text to row.isLlmGenerated })
        }
    }

    @Test
    fun withTheServerSessionEndedThePhraseIsTheWordsPaidFromTheLocalWalletUntilItIsEmpty() {
        TestApp.online()
        launch().use {
            awaitGuestSession()
            it.settings().updateCardClickBehavior(CardClickBehavior.ADD_TO_SELECTED)
            // Logging out on the server with the app's cookie ends the session without the app
            // being told.
            StubServer.call("POST", "/api/v3/auth/logout", JSONObject(), appCookie())
            pick("Мяч")
            assertEquals("Мяч", play())
            // The local wallet starts at TokenWalletConfig's trial amount and loses one token for
            // this phrase.
            assertEquals(TokenWalletConfig().trial_tokens - 1, prefs.localBillingTokenBalance)

            // Emptied directly in preferences to reach the refusal without spending token after
            // token.
            prefs.localBillingTokenBalance = 0
            // The history row count before the refused play, so the test can show nothing is
            // written.
            val rows = runBlocking { db.communicatorHistoryDao().getAllHistoryList(prefs.activeGroupId) }.size
            pick("Да")
            tap("playSelectedCardsButton")
            await { compose.onAllNodesWithText("Недостаточно локальных токенов для генерации фразы.").fetchSemanticsNodes().isNotEmpty() }
            // The last spoken text is still the earlier phrase, so the refused play spoke nothing.
            assertEquals("Мяч", TestApp.lastSpoken())
            assertEquals(rows, runBlocking { db.communicatorHistoryDao().getAllHistoryList(prefs.activeGroupId) }.size)
        }
    }

    @Test
    fun aChosenServerVoicePlaysTheServersAudioAndFallsBackToTheDeviceWhenItCannotPlay() {
        TestApp.online()
        launch().use {
            awaitGuestSession()
            it.settings().updateCardClickBehavior(CardClickBehavior.ADD_TO_SELECTED)
            it.settings().saveYandexVoice("alena")
            var tts: TtsHelper? = null
            // Takes the activity view model's TTS helper, whose lastPlayback records the source
            // and stage of each play.
            it.onActivity { activity -> tts = activity.activityMainViewModel.ttsHelper }
            val water = cardId("Вода")

            // Robolectric's player opens no file it was not told about: the audio can't play, the device
            // speaks instead, and the play (as the strip's button starts it) completes once, after that speech.
            pick("Вода")
            var completions = 0
            // Plays through the view model with a completion callback, so the test can count how
            // often the play reports done.
            it.selectedCards().playSelected { completions++ }
            await { tts!!.lastPlayback.value?.let { p -> p.source == SpeechSource.LOCAL_TTS && p.stage == SpeechStage.COMPLETED } == true }
            assertEquals("Вода." to 1, TestApp.lastSpoken() to completions)
            compose.onNodeWithText("Яндекс-озвучка недоступна: использован локальный TTS без списания токенов.").assertExists()
            compose.onNodeWithTag("selectedCard_$water").assertDoesNotExist()

            // From here on, the player reports a 500 ms clip with no preparation delay, so the
            // server's audio can play.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
            val tokens = serverTokens()
            pick("Мяч")
            tap("playSelectedCardsButton")
            await { tts!!.lastPlayback.value?.stage == SpeechStage.STARTED }
            // updatedAt is zeroed so the comparison ignores the timestamp.
            assertEquals(SpeechPlayback("Мяч.", SpeechSource.BACKEND_AUDIO, SpeechStage.STARTED, "alena", 0), tts!!.lastPlayback.value!!.copy(updatedAt = 0))
            // One token for the phrase, one for its voice.
            assertEquals(tokens - 2, serverTokens())
            // Advancing the main looper by one second runs past the 500 ms clip, so playback
            // completes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(SpeechStage.COMPLETED, tts!!.lastPlayback.value!!.stage)
            compose.onNodeWithTag("selectedCard_${cardId("Мяч")}").assertDoesNotExist()
        }
    }

    @Test
    fun aSetOpenedFromAdminIsTheBoardWithOnlyItsAvailableCardsAndItsOwnTapRule() {
        TestApp.online()
        launch().use {
            awaitGuestSession()
            val (ball, car, yes) = listOf("Мяч", "Машинка", "Да").map(::cardId)
            val walk = runBlocking {
                val sets = db.setDao()
                // Taps on this set's board add cards to the phrase, whatever the global setting says.
                val id = sets.insert(SetEntity(groupId = prefs.activeGroupId, name = "Прогулка", clickCardBehavior = "phrase")).toInt()
                listOf(ball, yes).forEach { card -> sets.insertSetCardCrossRef(SetCardCrossRef(setId = id, cardId = card)) }
                // Машинка goes in as unavailable, so it shows on the board but is disabled.
                sets.addCardToSetAsUnavailable(id, car)
                id
            }
            tap("communicatorMenuButton")
            tap("adminSetsTab")
            tap("setItem_$walk")
            tap("adminUseSetButton")
            // The demo category Еда is not on the set's board.
            compose.onNodeWithText("Еда").assertDoesNotExist()
            // Opens the category of Мяч, where the set's cards are shown.
            tap("communicatorCategory_${card("Мяч").categoryId}")
            // Unavailable in the set comes from a query of its own, apart from the set's cards.
            await { compose.onAllNodes(hasTestTag("communicatorCard_$car") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("communicatorCard_$car").assertIsNotEnabled()
            tap("communicatorCard_$ball")
            tap("communicatorCard_$yes")
            assertEquals("Мяч Да.", play())
            // History stores the ids in tap order, and the disabled car is not among them.
            assertEquals("$ball,$yes", lastHistory().cardIdsCsv)
        }
    }
}
