package com.example.govori.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertTextEquals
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
import com.example.govori.StubServer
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

    /** From the board to admin, then "add" → "card", and the card's name typed. */
    private fun newCard(name: String) {
        tap("communicatorMenuButton")
        tap("addCardButton")
        tap("addCardMenuItem")
        compose.onNodeWithTag("cardNameField").performTextInput(name)
    }

    private fun pictured() = shown("cardFormImage") .also {
        until { compose.onAllNodes(hasContentDescription("Выбранное изображение")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun createACardWithAGalleryPictureThenEditAndDeleteIt() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            newCard("Кошка")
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

    @Test
    fun pictureACardFromArasaacSearch() {
        ActivityScenario.launch(MainActivity::class.java).use {
            newCard("Кошка")
            tap("cardFormPickImageButton")
            tap("imageSourceArasaac")
            // The search opens with the card's name and finds the catalogue's cat pictogram.
            shown("arasaacResult_0")
            tap("arasaacResult_0")
            pictured()
            tap("saveCardButton")
            until { card("Кошка") != null }
            val made = card("Кошка")!!
            assertEquals("http://127.0.0.1:8000/catalog/2001-300.png", made.imagePath)
            assertTrue(File(made.thumbPath!!).length() > 0)
        }
    }

    @Test
    fun unsplashSearchSpendsATokenAndIsRefusedOnceTheTokensRunOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val prefs = TestApp.app.getSharedPreferences("cookies", 0)
            newCard("Собака")
            tap("cardFormPickImageButton")
            tap("imageSourceUnsplash")
            shown("unsplashResult_0")
            val session = prefs.getStringSet("127.0.0.1", null)!!.first { it.startsWith("sessionid=") }.substringBefore(';')
            val balance = { StubServer.call("GET", "/api/v3/billing/user", cookie = session).second.getInt("token_balance") }
            assertEquals(19, balance())
            // The guest's other searches spend the rest of the trial tokens.
            while (StubServer.call("GET", "/api/photos?text=dog", cookie = session).first == 200) Unit
            tap("unsplashSearchButton")
            until { compose.onAllNodes(hasText("Недостаточно токенов для поиска изображений")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("imageSearchBillingNotice").assertTextEquals("Поиск изображений Unsplash: токены закончились, поиск недоступен")
            assertEquals(0, balance())
        }
    }

    @Test
    fun takeAPhotoAndStartACardFromIt() {
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("communicatorMenuButton")
            compose.onNodeWithContentDescription("Сделать фото").performClick()
            // The camera writes its shot where the app asked, then reports success.
            scenario.onActivity {
                val shot = shadowOf(it).peekNextStartedActivityForResult().intent
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
                val output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                it.contentResolver.openOutputStream(output)!!.use { out -> out.write(png().readBytes()) }
            }
            answer(scenario, null)
            // The new-card form opens with the photo as its picture.
            pictured()
            compose.onNodeWithTag("cardNameField").performTextInput("Фото")
            tap("saveCardButton")
            until { card("Фото") != null }
            assertTrue(File(card("Фото")!!.thumbPath!!).length() > 0)
        }
    }

    /** From admin: open "Еда" and tap its first demo card, Яблоко, to view it. */
    private fun viewApple(): CardEntity {
        tap("communicatorMenuButton")
        tap("communicatorCategory_1")
        tap("communicatorCard_1")
        shown("cardViewEditButton")
        return runBlocking { cards.getCardById(1) }!!
    }

    @Test
    fun viewACardChangeItsAppearanceAndEventLink() {
        ActivityScenario.launch(MainActivity::class.java).use {
            viewApple()
            tap("appearancePreset_bg-success")
            tap("cardViewSaveAppearanceButton")
            until { runBlocking { cards.getCardById(1) }!!.bgClass == "bg-success" }
            assertEquals("text-white", runBlocking { cards.getCardById(1) }!!.textClass)

            tap("cardViewEventsButton")
            tap("cardEvent_play_immediately")
            tap("saveCardEventUrlButton")
            until { runBlocking { cards.getCardById(1) }!!.eventLink == "play_immediately" }
            compose.onNodeWithText("Событие: play_immediately").assertExists()
        }
    }

    @Test
    fun reCropACardPictureFromItsView() {
        // The compose test runs effects on an unconfined dispatcher, so the cropper's coroutine goes on, and navigates,
        // on the IO thread that saved the square; on a device it resumes on the main thread. Lifecycle's main-thread
        // check is told so.
        val default = DefaultTaskExecutor()
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = default.executeOnDiskIO(runnable)
            override fun postToMainThread(runnable: Runnable) = default.postToMainThread(runnable)
            override fun isMainThread() = true
        })
        ActivityScenario.launch(MainActivity::class.java).use {
            val before = viewApple()
            tap("cardViewCropButton")
            shown("cropperImage")
            tap("cropperDoneButton")
            // Back on the card view, the card's thumbnail is the new square cut from its picture.
            shown("cardViewEditButton")
            until { runBlocking { cards.getCardById(1) }!!.thumbPath != before.thumbPath }
            val after = runBlocking { cards.getCardById(1) }!!
            assertEquals(before.imagePath, after.imagePath)
            assertTrue(File(after.thumbPath!!).length() > 0)
        }
        ArchTaskExecutor.getInstance().setDelegate(null)
    }
}
