package com.example.govori.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.example.govori.MainActivity
import com.example.govori.TestApp
import com.example.govori.data.AppDatabase
import com.example.govori.data.CardEntity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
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

/** J8, J10–J12: cards made, pictured, cropped and viewed from the admin screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CardJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val cards = AppDatabase.getDatabase(TestApp.app).cardDao()

    @Before
    fun online() = TestApp.online()

    @After
    fun reset() = TestApp.reset()

    private fun tap(tag: String) = compose.onNodeWithTag(tag).performClick()
    private fun card(name: String): CardEntity? = runBlocking { cards.getAllCardsAcrossGroups() }.firstOrNull { it.name == name }

    /** A small PNG, as the gallery or the camera would hand over. */
    private fun png(file: File = File.createTempFile("pick", ".png", TestApp.app.cacheDir)): File =
        file.also { ImageIO.write(BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", it) }

    /** Answers the activity the app started for a result (gallery, camera). */
    private fun answer(scenario: ActivityScenario<MainActivity>, data: Intent?) = scenario.onActivity {
        val started = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /** Waits for [condition], letting the main looper run the app's coroutines in between. */
    private fun until(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    private fun shown(tag: String) = until { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun createACardWithAGalleryPictureThenEditAndDeleteIt() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("communicatorMenuButton")
            tap("addCardButton")
            tap("addCardMenuItem")
            compose.onNodeWithTag("cardNameField").performTextInput("Кошка")
            tap("cardCategorySelector")
            tap("cardCategorySelector_1")
            tap("categoryInsertPositionSelector")
            tap("insertPosition_START")
            tap("cardFormPickImageButton")
            tap("imageSourceGallery")
            answer(scenario, Intent().setData(Uri.fromFile(png())))
            tap("saveCardButton")
            until { card("Кошка") != null }
            val made = card("Кошка")!!
            // In "Еда", at the start: before the demo's Яблоко, Вода, Хлеб; the picture copied in, with its thumbnail.
            assertEquals(1, made.categoryId)
            assertTrue(made.sortOrder < 0)
            assertTrue(File(made.imagePath!!).length() > 0 && File(made.thumbPath!!).length() > 0)

            // Edit from the admin grid: open "Еда", long-press the card, rename it.
            shown("communicatorCategory_1")
            tap("communicatorCategory_1")
            compose.onNodeWithTag("communicatorCard_${made.id}").performTouchInput { longClick() }
            tap("adminEditCardItem")
            compose.onNodeWithTag("cardNameField").performTextReplacement("Котёнок")
            tap("saveCardButton")
            until { runBlocking { cards.getCardById(made.id) }!!.name == "Котёнок" }

            shown("communicatorCard_${made.id}")
            // Delete from the edit form, after the confirmation: the card goes to the trash.
            compose.onNodeWithTag("communicatorCard_${made.id}").performTouchInput { longClick() }
            tap("adminEditCardItem")
            tap("deleteCardButton")
            tap("confirmDeleteButton")
            until { runBlocking { cards.getCardById(made.id) }!!.deletedAt != null }
            compose.onNodeWithTag("communicatorCard_${made.id}").assertDoesNotExist()
        }
    }
}
