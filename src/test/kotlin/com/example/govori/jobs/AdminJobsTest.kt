package com.example.govori.jobs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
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
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = TestApp.app
    private val db get() = AppDatabase.getDatabase(app)
    private val prefs get() = PrefsManager(app)

    @Before
    fun online() = TestApp.online()

    @After
    fun reset() = TestApp.reset()

    private fun card(name: String): CardEntity =
        runBlocking { db.cardDao().getAllCardsAcrossGroups() }.single { it.name == name }

    /** Waits for work the app posts to the main looper and runs on Room's threads (waitUntil runs neither). */
    private fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** The board's menu opens admin (no pattern is asked while protection is off, the default). */
    private fun openAdmin() {
        compose.onNodeWithText("Еда").assertExists()
        compose.onNodeWithTag("communicatorMenuButton").performClick()
        compose.onNodeWithTag("adminTitle").assertExists()
    }

    @Test
    fun adminBrowsesSearchesAndDeletesACardToTheTrashAfterConfirmation() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdmin()
            val bread = card("Хлеб")
            // Browse: the category opens to its cards.
            compose.onNodeWithTag("adminCategory_${bread.categoryId}").performClick()
            compose.onNodeWithTag("adminCard_${bread.id}").assertExists()
            // Search finds the card by part of its name.
            compose.onNodeWithTag("adminSearchButton").performClick()
            compose.onNodeWithTag("adminSearchField").performTextInput("хле")
            compose.onNodeWithText("Хлеб").assertExists()
            compose.onNodeWithText("Яблоко").assertDoesNotExist()
            compose.onNodeWithTag("adminSearchButton").performClick()
            // Delete from the card's menu asks first; only the confirmation moves it to the trash.
            compose.onNodeWithTag("adminCategory_${bread.categoryId}").performClick()
            compose.onNodeWithTag("adminCard_${bread.id}").performTouchInput { longClick() }
            compose.onNodeWithTag("adminSoftDeleteItem").performClick()
            compose.onNodeWithText("Удалить карточку?").assertExists()
            compose.onNodeWithText("Удалить").performClick()
            await { runBlocking { db.cardDao().getCardById(bread.id) }?.deletedAt != null }
            compose.onNodeWithTag("adminCard_${bread.id}").assertDoesNotExist()
        }
    }

    @Test
    fun adminCardMenuSetsGlobalAndPerSetAvailabilityAndMovesTheCard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openAdmin()
            val apple = card("Яблоко")
            val setId = prefs.activeSetId!!
            compose.onNodeWithTag("adminCategory_${apple.categoryId}").performClick()
            // Global availability: the card is hidden everywhere.
            compose.onNodeWithTag("adminCard_${apple.id}").performTouchInput { longClick() }
            compose.onNodeWithTag("adminToggleGlobalAvailability").performClick()
            await { runBlocking { db.cardDao().getCardById(apple.id) }!!.unavailableNow }
            // Move: raise the card in the active set, whose link holds the boost.
            compose.onNodeWithTag("adminCard_${apple.id}").performTouchInput { longClick() }
            compose.onNodeWithTag("adminBoostUpItem").performClick()
            await { runBlocking { db.setDao().getSetCardCrossRefs(setId) }.single { it.cardId == apple.id }.boost == 1 }
            // Per-set availability, with the set chosen in the filter; the menu then offers the way back.
            val water = card("Вода")
            compose.onNodeWithTag("adminSetFilter").performClick()
            compose.onNodeWithText("Демо").performClick()
            compose.onNodeWithTag("adminCard_${water.id}").performTouchInput { longClick() }
            compose.onNodeWithText("Make unavailable in set").performClick()
            await { runBlocking { db.setDao().isCardUnavailableInSet(setId, water.id) } == true }
            compose.onNodeWithTag("adminCard_${water.id}").performTouchInput { longClick() }
            compose.onNodeWithText("Make available in set").assertExists()
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun adminSetsTabActivatesAndReordersSetsAndTheMenuSwitchesTheTheme() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Еда").assertExists()
            val demo = prefs.activeSetId!!
            val walk = runBlocking { db.setDao().insert(SetEntity(groupId = prefs.activeGroupId, name = "Прогулка", sortOrder = 1_000_000)) }.toInt()
            openAdmin()
            compose.onNodeWithTag("adminSetsTab").performClick()
            // The star makes a set active; on the active set it clears the choice.
            compose.onNodeWithTag("setActiveToggle_$walk").performClick()
            await { prefs.activeSetId == walk }
            compose.onNodeWithTag("setActiveToggle_$walk").performClick()
            await { prefs.activeSetId == null }
            // Reorder: in move mode the second set moves up and the order is saved.
            compose.onNodeWithTag("setsSortMenuButton").performClick()
            compose.onNodeWithTag("setsSortToggle").performClick()
            compose.onNodeWithTag("setDragHandle_$walk").performCustomAccessibilityActionWithLabel("Переместить вверх")
            await { runBlocking { db.setDao().getAllList(prefs.activeGroupId) }.sortedBy { it.sortOrder }.map { it.id } == listOf(walk, demo) }
            // Theme, from the options menu.
            compose.onNodeWithTag("adminOptionsButton").performClick()
            compose.onNodeWithContentDescription("Темная тема").performClick()
            await { prefs.themeMode == ThemeMode.DARK }
        }
    }
}
