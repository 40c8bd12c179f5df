/*
 * Robolectric UI tests that drive MainActivity through the admin screens: browsing, searching and
 * soft-deleting cards; card availability and boost; activating and reordering sets and switching
 * the theme; managing one set's cards; the trash; the phrase history with its usage statistics;
 * the update check; and the test-domain screen. Each test launches the activity, waits for the
 * seeded board, opens admin from the board's menu and acts on nodes found by test tag or text. It
 * then checks the outcome in the Room database, in PrefsManager, on the stub server or in the
 * shadow application. TestApp.online runs before each test and TestApp.reset after it. Every wait
 * goes through await, which idles Compose and polls, because the app's work runs on the main
 * looper and on Room's threads.
 */
package com.example.govori.jobs

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.example.govori.StubServer
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.test.core.app.ActivityScenario
import com.example.govori.MainActivity
import com.example.govori.TestApp
import com.example.govori.data.AppDatabase
import com.example.govori.data.CardEntity
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.SetEntity
import com.example.govori.ui.theme.ThemeMode
import com.example.govori.utils.PrefsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J7 admin, J15 trash, J16 history, J23 update check, J26 test-domain screen: run from the board. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdminJobsTest {
    /**
     * An empty rule launches no activity. Each test starts MainActivity itself through
     * ActivityScenario, and the rule drives whatever composition is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = TestApp.app
    /**
     * A getter, not a stored value, so each use asks AppDatabase.getDatabase again instead of
     * keeping one instance for the whole test.
     */
    private val db get() = AppDatabase.getDatabase(app)
    /**
     * Each access builds a new PrefsManager, so it reads what the app has stored rather than state
     * held by an older instance.
     */
    private val prefs get() = PrefsManager(app)

    @Before
    fun online() = TestApp.online()

    @After
    fun reset() = TestApp.reset()

    /**
     * Blocks the test thread on the query. single throws when no card, or more than one card, has
     * this name, so the seed must hold the name exactly once across all groups.
     */
    private fun card(name: String): CardEntity =
        runBlocking { db.cardDao().getAllCardsAcrossGroups() }.single { it.name == name }

    /** Waits for work the app posts to the main looper and runs on Room's threads (waitUntil runs neither). */
    private fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline is fixed once, so time spent in waitForIdle counts against the timeout.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Lets pending compositions and main-looper work run before the condition is read.
            compose.waitForIdle()
            if (condition()) return
            // The condition is tested before the deadline, so even a zero timeout gets one check.
            // Past the deadline, check throws IllegalStateException with this message.
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            // With the default 10 000 ms this gives at most about 500 rounds, and fewer because
            // each idle also takes time. The pause leaves room for Room's threads to finish.
            Thread.sleep(20)
        }
    }

    /** A node tagged [tag] shows (a list or screen just opened loads from the database first). */
    private fun shown(tag: String) = await { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** The board shows once the seeded group has loaded. */
    private fun board() = await { compose.onAllNodesWithText("Еда").fetchSemanticsNodes().isNotEmpty() }

    /** The board's menu opens admin (no pattern is asked while protection is off, the default). */
    private fun openAdmin() {
        // The menu button is only reached after the seeded group has loaded. Without this wait,
        // the click could find no node.
        board()
        compose.onNodeWithTag("communicatorMenuButton").performClick()
        // Checked at once, so the test fails immediately if the click did not open admin.
        compose.onNodeWithTag("adminTitle").assertExists()
    }

    @Test
    fun adminBrowsesSearchesAndDeletesACardToTheTrashAfterConfirmation() {
        // use closes the scenario at the end, even when an assertion fails.
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdmin()
            // The category id and card id read here build the tags of the category row and the
            // card row.
            val bread = card("Хлеб")
            // Browse: the category opens to its cards.
            shown("adminCategory_${bread.categoryId}")
            compose.onNodeWithTag("adminCategory_${bread.categoryId}").performClick()
            shown("adminCard_${bread.id}")
            // Search finds the card by part of its name.
            compose.onNodeWithTag("adminSearchButton").performClick()
            // A lowercase fragment is typed, so the test expects the search to match
            // case-insensitively and inside the name.
            compose.onNodeWithTag("adminSearchField").performTextInput("хле")
            compose.onNodeWithText("Хлеб").assertExists()
            compose.onNodeWithText("Яблоко").assertDoesNotExist()
            // Pressing the search button a second time leaves search mode before the category is
            // used again.
            compose.onNodeWithTag("adminSearchButton").performClick()
            // Delete from the card's menu asks first; only the confirmation moves it to the trash.
            compose.onNodeWithTag("adminCategory_${bread.categoryId}").performClick()
            // A long click opens the card's menu. A plain click does not reach the delete item.
            compose.onNodeWithTag("adminCard_${bread.id}").performTouchInput { longClick() }
            compose.onNodeWithTag("adminSoftDeleteItem").performClick()
            compose.onNodeWithText("Удалить карточку?").assertExists()
            compose.onNodeWithText("Удалить").performClick()
            // Soft delete: the row stays in the database, with deletedAt set.
            await { runBlocking { db.cardDao().getCardById(bread.id) }?.deletedAt != null }
            await { compose.onAllNodesWithTag("adminCard_${bread.id}").fetchSemanticsNodes().isEmpty() }
            // Scrolling the category's cards down hides the add button; scrolling back up shows it.
            val last = runBlocking {
                (1..40).map { db.cardDao().insertCardReturningId(CardEntity(groupId = bread.groupId, name = "Карточка $it", categoryId = bread.categoryId)) }
            }.last()
            // The 40 new cards appear only after the list reloads. Until then the scroll fails, so
            // it is retried inside runCatching until it reaches the last one.
            await { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag("adminCard_$last")) }.isSuccess }
            await { compose.onAllNodesWithTag("addCardButton").fetchSemanticsNodes().isEmpty() }
            // Scrolling back to index 0 should bring the add button back.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            shown("addCardButton")
        }
    }

    @Test
    fun adminCardMenuSetsGlobalAndPerSetAvailabilityAndMovesTheCard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdmin()
            val apple = card("Яблоко")
            // The seeded state must have an active set. The !! throws if it does not.
            val setId = prefs.activeSetId!!
            shown("adminCategory_${apple.categoryId}")
            compose.onNodeWithTag("adminCategory_${apple.categoryId}").performClick()
            shown("adminCard_${apple.id}")
            // Global availability: the card is hidden everywhere.
            compose.onNodeWithTag("adminCard_${apple.id}").performTouchInput { longClick() }
            compose.onNodeWithTag("adminToggleGlobalAvailability").performClick()
            // The global toggle is stored on the card row itself, unlike the per-set flag checked
            // further on.
            await { runBlocking { db.cardDao().getCardById(apple.id) }!!.unavailableNow }
            // Move: raise the card in the active set, whose link holds the boost.
            compose.onNodeWithTag("adminCard_${apple.id}").performTouchInput { longClick() }
            compose.onNodeWithTag("adminBoostUpItem").performClick()
            // The boost lives on the set-card link, not on the card. single requires the card to
            // be linked to the active set exactly once.
            await { runBlocking { db.setDao().getSetCardCrossRefs(setId) }.single { it.cardId == apple.id }.boost == 1 }
            // Per-set availability, with the set chosen in the filter; the menu then offers the way back.
            val water = card("Вода")
            shown("adminSetFilter")
            compose.onNodeWithTag("adminSetFilter").performClick()
            // Choosing "Демо" in the filter scopes the card menu to that set, which is the active
            // set read above.
            compose.onNodeWithText("Демо").performClick()
            shown("adminCard_${water.id}")
            compose.onNodeWithTag("adminCard_${water.id}").performTouchInput { longClick() }
            compose.onNodeWithText("Make unavailable in set").performClick()
            // Compared with true, so a null answer keeps the wait going rather than passing.
            await { runBlocking { db.setDao().isCardUnavailableInSet(setId, water.id) } == true }
            compose.onNodeWithTag("adminCard_${water.id}").performTouchInput { longClick() }
            // Reopening the menu must offer the reverse action, which shows that the menu reads
            // the per-set state.
            await { compose.onAllNodesWithText("Make available in set").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun adminSetsTabActivatesAndReordersSetsAndTheMenuSwitchesTheTheme() {
        ActivityScenario.launch(MainActivity::class.java).use {
            board()
            val demo = prefs.activeSetId!!
            // The large sortOrder places the new set after the demo set. The Long row id is
            // narrowed to Int to match the tags.
            val walk = runBlocking { db.setDao().insert(SetEntity(groupId = prefs.activeGroupId, name = "Прогулка", sortOrder = 1_000_000)) }.toInt()
            openAdmin()
            compose.onNodeWithTag("adminSetsTab").performClick()
            shown("setActiveToggle_$walk")
            // The star makes a set active; on the active set it clears the choice.
            compose.onNodeWithTag("setActiveToggle_$walk").performClick()
            await { prefs.activeSetId == walk }
            // The star clears the choice once the screen's active set, a query of its own, is this one.
            await { compose.onAllNodes(hasTestTag("setActiveToggle_$walk") and hasContentDescription("Набор активен")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("setActiveToggle_$walk").performClick()
            await { prefs.activeSetId == null }
            // Reorder: in move mode the second set moves up and the order is saved.
            compose.onNodeWithTag("setsSortMenuButton").performClick()
            compose.onNodeWithTag("setsSortToggle").performClick()
            // The drag handle's accessibility action stands in for a drag gesture.
            compose.onNodeWithTag("setDragHandle_$walk").performCustomAccessibilityActionWithLabel("Переместить вверх")
            // Equality with a two-element list requires the group to hold exactly these two sets,
            // with the new one now first.
            await { runBlocking { db.setDao().getAllList(prefs.activeGroupId) }.sortedBy { it.sortOrder }.map { it.id } == listOf(walk, demo) }
            // Theme, from the options menu.
            compose.onNodeWithTag("adminOptionsButton").performClick()
            compose.onNodeWithContentDescription("Темная тема").performClick()
            await { prefs.themeMode == ThemeMode.DARK }
        }
    }

    @Test
    fun managingASetAddsACardToThatSetAndBackReturnsToTheSets() {
        ActivityScenario.launch(MainActivity::class.java).use {
            board()
            // Inserted before admin opens, so the sets tab lists it on first load. A new set
            // starts with no cards.
            val walk = runBlocking { db.setDao().insert(SetEntity(groupId = prefs.activeGroupId, name = "Прогулка", sortOrder = 1_000_000)) }.toInt()
            val ball = card("Мяч")
            openAdmin()
            compose.onNodeWithTag("adminSetsTab").performClick()
            shown("setItem_$walk")
            compose.onNodeWithTag("setItem_$walk").performClick()
            // Waits until the title switches to the set's name. The assertion that follows would
            // fail on the old title.
            await { compose.onAllNodes(hasTestTag("adminTitle") and hasText("Прогулка")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("adminTitle").assertTextEquals("Прогулка")
            // The set's cards come first, the others under "not in set", each with "add to set".
            shown("adminCategory_${ball.categoryId}")
            compose.onNodeWithTag("adminCategory_${ball.categoryId}").performClick()
            // Cards not yet in the set carry the "adminExtraCard_" tag, not "adminCard_".
            shown("adminExtraCard_${ball.id}")
            compose.onNodeWithTag("adminExtraCard_${ball.id}").performTouchInput { longClick() }
            compose.onNodeWithTag("adminAddToSet").performClick()
            // The set was created empty, so after the add it must hold exactly this one card.
            await { runBlocking { db.setDao().getCardIdsForSet(walk) } == listOf(ball.id) }
            compose.onNodeWithTag("adminBackToSetsButton").performClick()
            compose.onNodeWithTag("adminSetsList").assertExists()
        }
    }

    @Test
    fun trashRestoresOrDeletesForGoodCardsCategoriesAndSets() {
        ActivityScenario.launch(MainActivity::class.java).use {
            board()
            val bread = card("Хлеб")
            val games = card("Мяч").categoryId!!
            // Marked deleted straight in the database, so the trash opens with a card, a category
            // and two sets. The two new set ids come back as a two-element list and are
            // destructured.
            val (walk, park) = runBlocking {
                db.cardDao().markDeleted(bread.id, "1")
                db.categoryDao().markDeleted(games, "1")
                listOf("Прогулка", "Парк").map { db.setDao().insert(SetEntity(groupId = prefs.activeGroupId, name = it, deletedAt = "1")).toInt() }
            }
            openAdmin()
            compose.onNodeWithTag("adminOptionsButton").performClick()
            compose.onNodeWithTag("trashMenuItem").performClick()
            shown("trashCard_${bread.id}_restore")
            compose.onNodeWithTag("trashCard_${bread.id}_restore").performClick()
            await { runBlocking { db.cardDao().getCardById(bread.id) }!!.deletedAt == null }
            // Deleting for good asks first; cancelling keeps the item.
            shown("trashCategory_${games}_hardDelete")
            compose.onNodeWithTag("trashCategory_${games}_hardDelete").performClick()
            compose.onNodeWithTag("dismissHardDeleteButton").performClick()
            // Cancelling the dialog must leave the category in the trash.
            compose.onNodeWithTag("trashCategory_$games").assertExists()
            compose.onNodeWithTag("trashCategory_${games}_hardDelete").performClick()
            compose.onNodeWithTag("confirmHardDeleteButton").performClick()
            // A hard delete removes the row, so the lookup returns null.
            await { runBlocking { db.categoryDao().getById(games) } == null }
            shown("trashSet_${park}_restore")
            compose.onNodeWithTag("trashSet_${park}_restore").performClick()
            await { runBlocking { db.setDao().getById(park) } != null }
            compose.onNodeWithTag("trashSet_${walk}_hardDelete").performClick()
            compose.onNodeWithTag("confirmHardDeleteButton").performClick()
            // Once the set row is gone, getSetWithCards throws, and the wait ends on that failure.
            await { runCatching { runBlocking { db.setDao().getSetWithCards(walk) } }.isFailure }
            // The empty state shows only after all four items are handled: the card and the park
            // set restored, the category and the walk set deleted.
            await { compose.onAllNodesWithTag("trashEmptyState").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    // Robolectric loops on a text field in a dialog in a window wider than 320dp (robolectric#8460).
    @Config(qualifiers = "w320dp-h891dp")
    @Test
    fun historyFiltersReplaysEditsAndDeletesPhrasesAndCountsUsage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Speech is made ready before the board, so that replay and save can speak.
            TestApp.ttsReady()
            board()
            val (apple, water) = card("Яблоко") to card("Вода")
            val history = db.communicatorHistoryDao()
            // Both phrases name the same two cards, apple and water, through the comma-separated
            // id list.
            fun phrase(text: String, generated: Boolean) = runBlocking {
                history.insertHistory(CommunicatorHistoryEntity(groupId = prefs.activeGroupId, isPhrase = true, isLlmGenerated = generated,
                    text = text, cardIdsCsv = "${apple.id},${water.id}"))
            }.toInt()
            val plain = phrase("яблоко вода", generated = false)
            val generated = phrase("Дай мне яблоко и воду", generated = true)
            openAdmin()
            compose.onNodeWithTag("adminOptionsButton").performClick()
            compose.onNodeWithTag("historyMenuItem").performClick()
            // Usage statistics: two cards of "Еда" in each phrase and in the demo greeting.
            await {
                // Worked count: two "Еда" cards in each of the two inserted phrases and in the
                // demo greeting, 2 + 2 + 2 = 6.
                compose.onAllNodes(hasTestTag("statisticsBreakdownSection") and hasAnyDescendant(hasText("Еда")) and hasAnyDescendant(hasText("6")))
                    .fetchSemanticsNodes().isNotEmpty()
            }
            // Filter: only generated or edited phrases.
            compose.onNodeWithTag("historyFilter").performClick()
            compose.onNodeWithText("Фразы с модерацией").performClick()
            // Checked at once, because the filter acts on the list already loaded.
            compose.onNodeWithTag("historyEntry_$plain").assertDoesNotExist()
            // Replay, then edit: the edited phrase is saved as manually edited and spoken.
            compose.onNodeWithTag("historyEntry_$generated").performClick()
            compose.onNodeWithContentDescription("Воспроизвести ещё раз").performClick()
            // lastSpoken reports the text given to the test's speech engine, so replay must speak
            // the phrase text unchanged.
            await { TestApp.lastSpoken() == "Дай мне яблоко и воду" }
            compose.onNodeWithTag("historyEditButton_$generated").performClick()
            // A blank phrase can't be saved; the saved one is trimmed.
            compose.onNodeWithTag("historyPhraseEditField").performTextReplacement("  ")
            compose.onNodeWithTag("historyPhraseSaveButton").assertIsNotEnabled()
            compose.onNodeWithTag("historyPhraseEditField").performTextReplacement(" Дай яблоко ")
            compose.onNodeWithTag("historyPhraseSaveButton").performClick()
            // The stored text has its spaces trimmed, and the entry is flagged as manually edited.
            await { runBlocking { history.getHistoryById(generated) }!!.let { it.text == "Дай яблоко" && it.isManuallyEdited } }
            await { TestApp.lastSpoken() == "Дай яблоко" }
            // Delete.
            compose.onNodeWithTag("historyEntry_$generated").performClick()
            compose.onNodeWithTag("historyDeleteButton").performClick()
            await { runBlocking { history.getHistoryById(generated) } == null }
            await { compose.onAllNodesWithTag("historyEntry_$generated").fetchSemanticsNodes().isEmpty() }
            // A phrase that names the same card twice opens with that card shown twice.
            val twice = runBlocking {
                history.insertHistory(CommunicatorHistoryEntity(groupId = prefs.activeGroupId, isPhrase = true, isLlmGenerated = true,
                    text = "Яблоко, яблоко", cardIdsCsv = "${apple.id},${apple.id}"))
            }.toInt()
            await { compose.onAllNodesWithTag("historyEntry_$twice").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("historyEntry_$twice").performClick()
            // onAllNodesWithText matches whole text by default, so the phrase "Яблоко, яблоко" is
            // not counted. The two nodes are the two card labels.
            await { compose.onAllNodesWithText("Яблоко").fetchSemanticsNodes().size == 2 }
        }
    }

    @Test
    fun updatesAreCheckedFromTheAdminMenuOnlyAndTheNewBuildGoesToTheInstaller() {
        // Posts to the stub server's test endpoint to set the build it advertises, and returns the
        // response's JSON body.
        fun serverBuild(code: Int) = StubServer.call("POST", "/__test__/update-info", JSONObject().put("versionCode", code).put("versionName", "0.$code")).second
        fun checkForUpdates(answer: String) {
            compose.onNodeWithTag("adminOptionsButton").performClick()
            compose.onNodeWithText("Проверить обновления").performClick()
            await { compose.onAllNodesWithTag(answer).fetchSemanticsNodes().isNotEmpty() }
        }
        // Set before launch, so the server's build equals the installed one during the first
        // check.
        serverBuild(2204)
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdmin()
            // The policy keeps self-update off, so nothing was asked at start.
            assertFalse(app.getSharedPreferences("update_prefs", 0).contains("last_check_time"))
            // The installed build (2204) is the server's: the check says there is nothing newer.
            checkForUpdates("noUpdatesDialog")
            compose.onNodeWithTag("noUpdatesDialogOk").performClick()
            // A newer build is offered, downloaded whole and handed to the package installer.
            val size = serverBuild(2205).getLong("fileSize")
            checkForUpdates("updateDialog")
            compose.onNodeWithTag("updateDialogUpdate").performClick()
            // The installer intent is started asynchronously after the download, so the test waits
            // for it before reading it.
            await { shadowOf(app).peekNextStartedActivity() != null }
            val install = shadowOf(app).nextStartedActivity
            // The action and MIME type are compared together as one pair.
            assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
            // A file whose length equals the advertised fileSize shows the download completed
            // rather than stopping partway.
            assertEquals(size, File(app.cacheDir, "update.apk").length())
        }
    }

    @Test
    fun testDomainScreenShowsTheModelAndTheCardsOfTheChosenSet() {
        // Matches by substring, because the headers carry more text than the part checked.
        fun shows(tag: String, text: String) = await { compose.onAllNodes(hasTestTag(tag) and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdmin()
            val demo = prefs.activeSetId!!
            // The count of cards in the demo set is read from the database, to match the cards
            // header's number.
            val inDemo = runBlocking { db.setDao().getCardIdsForSet(demo) }.size
            compose.onNodeWithTag("adminOptionsButton").performClick()
            compose.onNodeWithTag("testDomainMenuItem").performClick()
            // "Наборы: 1" requires the group to hold only the demo set.
            shows("testDomainSets", "Наборы: 1")
            shows("testDomainSet_$demo", "id $demo · активный · выбран")
            // The cards header sits below the visible area, so the list is scrolled until it
            // shows.
            compose.onNodeWithTag("testDomainList").performScrollToNode(hasTestTag("testDomainCards"))
            shows("testDomainCards", "Карточки: $inDemo · набор «Демо»")
            // The cards header switches to the cards outside every set.
            compose.onNodeWithTag("testDomainCards").performClick()
            shows("testDomainCards", "· вне наборов")
            compose.onNodeWithTag("testDomainBackButton").performClick()
            compose.onNodeWithTag("adminTitle").assertExists()
        }
    }
}
