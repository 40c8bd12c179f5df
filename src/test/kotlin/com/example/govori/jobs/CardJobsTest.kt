/*
 * Drives the card screens of MainActivity end to end under Robolectric and checks each result in
 * the card table, which it reads straight through the DAO. Every test launches the activity and
 * walks the admin UI by test tag through the helpers it inherits from ContentJobSteps. Pictures
 * arrive by three routes: a PNG written to the cache directory and handed back as a gallery or
 * camera result, a pick from a search list served by StubServer, or a re-crop of an existing card.
 * Token spending is read from StubServer's billing endpoint using the session cookie the app
 * itself stored. The tests rely on the demo category 1 and card 1 being present when the app
 * launches.
 */
package com.example.govori.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J8–J12: cards made, pictured, cropped and viewed from the admin screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CardJobsTest : ContentJobSteps() {
    /**
     * The DAO of the app's own database singleton, so reads here see the rows the UI has saved.
     */
    private val cards = AppDatabase.getDatabase(TestApp.app).cardDao()

    /**
     * Scans the cards of every group and returns the first with this exact name, or null while the
     * save has not landed, which is what until polls on. If two cards share a name, whichever the
     * DAO lists first wins.
     */
    private fun card(name: String): CardEntity? = runBlocking { cards.getAllCardsAcrossGroups() }.firstOrNull { it.name == name }
    /**
     * Throws through !! when no row has the id, so tests call it only for ids they already hold.
     */
    private fun card(id: Int): CardEntity = runBlocking { cards.getCardById(id) }!!

    /** A small PNG, as the gallery or the camera would hand over. */
    private fun png(): File = File.createTempFile("pick", ".png", TestApp.app.cacheDir)
        .also { ImageIO.write(BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", it) }

    /** Answers the activity the app started for a result (gallery, camera). */
    private fun answer(scenario: ActivityScenario<MainActivity>, data: Intent?) = scenario.onActivity {
        // Takes the next activity started for a result and removes it from the queue, so each call
        // answers one launch in order. With nothing queued the value is null and reading intent
        // throws.
        val started = shadowOf(it).nextStartedActivityForResult
        // Delivers RESULT_OK for that same intent, so the answer reaches the launcher that started
        // it. The camera test passes null data because the shot is written to the output URI
        // instead.
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /** From the board to admin, then "add" → "card", and the card's name typed. */
    private fun newCard(name: String) {
        // Starts from the board, goes to admin through the menu, then opens the add menu's card
        // entry. performTextInput appends, so the new form's name must start empty.
        board()
        tap("communicatorMenuButton")
        tap("addCardButton")
        tap("addCardMenuItem")
        compose.onNodeWithTag("cardNameField").performTextInput(name)
    }

    /**
     * Waits for the preview with this content description, the sign that the form has finished
     * taking in the picked image.
     */
    private fun pictured() = shown(hasContentDescription("Выбранное изображение"))

    /** From the admin grid: a long-press on the card opens its edit form, which shows [name]. */
    private fun editForm(id: Int, name: String) {
        // The card is found by its tag communicatorCard_<id>, so the admin grid must already be
        // showing the card's category.
        shown("communicatorCard_$id")
        compose.onNodeWithTag("communicatorCard_$id").performTouchInput { longClick() }
        tap("adminEditCardItem")
        // The test waits for the field to hold the stored name, not just for the field to appear,
        // so a later replacement edits the loaded form rather than an empty one.
        shown(hasTestTag("cardNameField") and hasText(name))
    }

    /** The guest's other searches: the server asked directly with the app's own session cookie. */
    private fun session() = TestApp.app.getSharedPreferences("cookies", 0).getStringSet("127.0.0.1", null)!!
        .first { it.startsWith("sessionid=") }.substringBefore(';')
    /**
     * Asks the billing endpoint directly with the guest's cookie, so the count is the server's
     * own. The second part of the reply is read as JSON, and token_balance is one of its fields.
     */
    private fun balance() = StubServer.call("GET", "/api/v3/billing/user", cookie = session()).second.getInt("token_balance")

    /**
     * Takes one card through its whole life: creation with a gallery picture in category 1 at the
     * start, a rename, a new name together with a search picture, and finally soft deletion.
     */
    @Test
    fun createACardWithAGalleryPictureThenEditAndDeleteIt() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            newCard("Кошка")
            // Selector option _1 is the category with id 1, which is asserted as categoryId below.
            tap("cardCategorySelector")
            tap("cardCategorySelector_1")
            tap("categoryInsertPositionSelector")
            tap("insertPosition_START")
            tap("cardFormPickImageButton")
            tap("imageSourceGallery")
            // The gallery result is a file: URI pointing at a fresh 12×8 PNG.
            answer(scenario, Intent().setData(Uri.fromFile(png())))
            // Save stays disabled while the form prepares the picked picture.
            pictured()
            tap("saveCardButton")
            // Saving is asynchronous, so the test polls the database for the name rather than
            // reading it right after the tap.
            until { card("Кошка") != null }
            val made = card("Кошка")!!
            // In "Еда", at the start: before the demo's Яблоко, Вода, Хлеб; the picture copied in, with its thumbnail.
            assertEquals(1, made.categoryId)
            // Only the sign is asserted, which matches the START position chosen in the form.
            assertTrue(made.sortOrder < 0)
            // File.length returns 0 for a missing file, so this check catches an absent copy as
            // well as an empty one.
            assertTrue(File(made.imagePath!!).length() > 0 && File(made.thumbPath!!).length() > 0)

            // Edit from the admin grid: open "Еда", long-press the card, rename it.
            tap("communicatorCategory_1")
            editForm(made.id, "Кошка")
            compose.onNodeWithTag("cardNameField").performTextReplacement("Котёнок")
            tap("saveCardButton")
            // The lookup is by id from here on, because the name changes and card(name) would no
            // longer find the row.
            until { card(made.id).name == "Котёнок" }

            // A new name typed, then a picture found for it: the form comes back with the typed name.
            editForm(made.id, "Котёнок")
            // The ampersand checks that the typed name survives the trip through the search screen
            // unchanged.
            compose.onNodeWithTag("cardNameField").performTextReplacement("Кошка & собака")
            tap("cardFormPickImageButton")
            tap("imageSourceArasaac")
            // The second search result is picked here, not the first.
            tap("arasaacResult_1")
            shown(hasTestTag("cardNameField") and hasText("Кошка & собака"))
            pictured()
            tap("saveCardButton")
            // A search pick stores the stub server's image URL as imagePath, whereas the gallery
            // route stored a local file path.
            until { card(made.id).let { it.name == "Кошка & собака" && it.imagePath == "http://127.0.0.1:8000/catalog/2002-300.png" } }

            // Waits for the tile to show again after the save before long-pressing it.
            shown("communicatorCard_${made.id}")
            // Delete from the edit form, after the confirmation: the card goes to the trash.
            compose.onNodeWithTag("communicatorCard_${made.id}").performTouchInput { longClick() }
            tap("adminEditCardItem")
            tap("deleteCardButton")
            tap("confirmDeleteButton")
            // Deletion only stamps deletedAt and keeps the row, which is why card(id) still finds
            // it.
            until { card(made.id).deletedAt != null }
            // The all-nodes finder returns an empty list instead of failing, so until can wait for
            // the tile to disappear.
            until { compose.onAllNodesWithTag("communicatorCard_${made.id}").fetchSemanticsNodes().isEmpty() }
        }
    }

    /**
     * A search pick keeps the remote URL as the picture, yet a local thumbnail is still written
     * for it.
     */
    @Test
    fun pictureACardFromArasaacSearch() {
        ActivityScenario.launch(MainActivity::class.java).use {
            newCard("Кошка")
            tap("cardFormPickImageButton")
            tap("imageSourceArasaac")
            // The search opens with the card's name and finds the catalogue's cat pictogram.
            tap("arasaacResult_0")
            pictured()
            tap("saveCardButton")
            until { card("Кошка") != null }
            val made = card("Кошка")!!
            // The first result's URL is stored as it is.
            assertEquals("http://127.0.0.1:8000/catalog/2001-300.png", made.imagePath)
            assertTrue(File(made.thumbPath!!).length() > 0)
            // ARASAAC is free: the trial tokens are all there.
            assertEquals(20, balance())
        }
    }

    @Test
    fun theSearchOpensWithTheWholeCardName() {
        ActivityScenario.launch(MainActivity::class.java).use {
            newCard("Кошка & собака")
            tap("cardFormPickImageButton")
            tap("imageSourceArasaac")
            // hasText matches the field's whole text exactly, ampersand included.
            compose.onNodeWithTag("arasaacSearchField").assert(hasText("Кошка & собака"))
            // Both words are searched: the cat and the dog pictograms.
            shown("arasaacResult_1")
        }
    }

    @Test
    fun unsplashSearchSpendsATokenAndIsRefusedOnceTheTokensRunOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            newCard("Собака")
            tap("cardFormPickImageButton")
            tap("imageSourceUnsplash")
            shown("unsplashResult_0")
            // The search opens by itself with the card's name, and that first search costs one of
            // the 20 trial tokens.
            assertEquals(19, balance())
            // The guest's other searches spend the rest of the trial tokens.
            while (StubServer.call("GET", "/api/photos?text=dog", cookie = session()).first == 200) Unit
            // A fresh search from the screen now meets the refusal, shown both as a message and in
            // the billing notice.
            tap("unsplashSearchButton")
            shown(hasText("Недостаточно токенов для поиска изображений"))
            compose.onNodeWithTag("imageSearchBillingNotice").assertTextEquals("Поиск изображений Unsplash: токены закончились, поиск недоступен")
            // The balance ends at exactly zero, so the refused search spent nothing.
            assertEquals(0, balance())
        }
    }

    @Test
    fun pictureACardFromYandexSearchForAToken() {
        ActivityScenario.launch(MainActivity::class.java).use {
            newCard("Собака")
            tap("cardFormPickImageButton")
            tap("imageSourceYandex")
            shown("yandexResult_0")
            // The token is spent when the search runs, before any result is picked.
            assertEquals(19, balance())
            tap("yandexResult_0")
            pictured()
            tap("saveCardButton")
            until { card("Собака") != null }
            // The stored imagePath is the picked result's URL on the stub server.
            assertEquals("http://127.0.0.1:8000/catalog/2002-600.png", card("Собака")!!.imagePath)
        }
    }

    @Test
    fun takeAPhotoAndStartACardFromIt() {
        // Granted before launch, so the take-photo action goes straight to the camera without
        // asking first.
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("communicatorMenuButton")
            compose.onNodeWithContentDescription("Сделать фото").performClick()
            // The camera writes its shot where the app asked, then reports success.
            scenario.onActivity {
                // peek leaves the camera launch queued, so answer can take it afterwards and reply
                // to the same launcher.
                val shot = shadowOf(it).peekNextStartedActivityForResult().intent
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
                // EXTRA_OUTPUT is where ACTION_IMAGE_CAPTURE writes its shot. The test plays the
                // camera by writing PNG bytes there through the content resolver.
                val output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                it.contentResolver.openOutputStream(output)!!.use { out -> out.write(png().readBytes()) }
            }
            // The camera reports success with no data, so the app must read the picture from the
            // URI it passed.
            answer(scenario, null)
            // The new-card form opens with the photo as its picture.
            pictured()
            compose.onNodeWithTag("cardNameField").performTextInput("Фото")
            tap("saveCardButton")
            until { card("Фото") != null }
            // A non-empty thumbnail proves the written bytes reached the saved card.
            assertTrue(File(card("Фото")!!.thumbPath!!).length() > 0)
        }
    }

    @Suppress("DEPRECATION") // the permission dialog's answer, as the system hands it over
    @Test
    fun aDeniedCameraPermissionStartsNoCamera() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            tap("communicatorMenuButton")
            compose.onNodeWithContentDescription("Сделать фото").performClick()
            scenario.onActivity {
                // Without a grant, the click requests the permission instead, and the request must
                // name CAMERA alone.
                val request = shadowOf(it).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
                // Calls the activity's callback directly with a denial, the way the system answers
                // after its dialog.
                it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            // Lets the UI settle so that any launch the denial triggered is already recorded.
            compose.waitForIdle()
            // The permission dialog was all the app started: no camera, and admin stays.
            scenario.onActivity {
                // generateSequence drains the queue of activities started for a result until it
                // returns null, collecting every action that was launched.
                val started = generateSequence { shadowOf(it).nextStartedActivityForResult }.map { s -> s.intent.action }.toList()
                assertEquals(listOf(PackageManager.ACTION_REQUEST_PERMISSIONS), started)
            }
            // The add button is still there, so the admin screen stayed open.
            compose.onNodeWithTag("addCardButton").assertExists()
        }
    }

    /** From admin: open "Еда" and tap its first demo card, Яблоко, to view it. */
    private fun viewApple(): CardEntity {
        board()
        tap("communicatorMenuButton")
        tap("communicatorCategory_1")
        // communicatorCard_1 is the card with id 1, the one card(1) reads. The view has loaded
        // once its edit button shows.
        tap("communicatorCard_1")
        shown("cardViewEditButton")
        // Returns the row as it stood when the card was opened, so later changes can be compared
        // against it.
        return card(1)
    }

    @Test
    fun viewACardChangeItsAppearanceAndEventLink() {
        ActivityScenario.launch(MainActivity::class.java).use {
            viewApple()
            // The preset's tag carries its background class. Saving it also sets the matching text
            // class, which is checked below.
            tap("appearancePreset_bg-success")
            tap("cardViewSaveAppearanceButton")
            until { card(1).bgClass == "bg-success" }
            // text-white arrives along with bg-success without the test choosing it.
            assertEquals("text-white", card(1).textClass)

            // The events screen draws before its card has loaded and drops a save made before that; with a
            // stored link, the loaded card shows as that link chosen.
            runBlocking { cards.updateCard(card(1).copy(eventLink = "jettons")) }
            tap("cardViewEventsButton")
            // Waiting for the stored link to show as selected means the card has loaded, so the
            // new choice tapped next is not dropped.
            shown(hasTestTag("cardEvent_jettons") and isSelected())
            tap("cardEvent_play_immediately")
            tap("saveCardEventUrlButton")
            until { card(1).eventLink == "play_immediately" }
            // The card view shows the saved event as text.
            shown(hasText("Событие: play_immediately"))
        }
    }

    /**
     * The compose test runs effects on an unconfined dispatcher, so a coroutine that saved a file on the IO thread goes
     * on there; on a device it resumes on the main thread. [block] runs with Lifecycle's main-thread check told so.
     */
    private fun everyThreadAsMain(block: () -> Unit) {
        // Disk and main-thread posting keep the default executor, so only the thread check
        // changes.
        val default = DefaultTaskExecutor()
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = default.executeOnDiskIO(runnable)
            override fun postToMainThread(runnable: Runnable) = default.postToMainThread(runnable)
            // Lifecycle asks ArchTaskExecutor whether the current thread is the main one.
            // Answering true lets calls made from the IO thread pass that check.
            override fun isMainThread() = true
        })
        // Clearing the delegate in finally restores the stock executor even when the block fails,
        // so later tests see the real check.
        try { block() } finally { ArchTaskExecutor.getInstance().setDelegate(null) }
    }

    @Test
    fun reCropACardPictureFromItsView() = everyThreadAsMain {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The row is read before cropping so its thumbnail path can be compared afterwards.
            val before = viewApple()
            tap("cardViewCropButton")
            shown("cropperImage")
            // "Done" saves the square and navigates back to the card view from the cropper's coroutine.
            tap("cropperDoneButton")
            shown("cardViewEditButton")
            // A re-crop writes the thumbnail to a new path and leaves imagePath as it was, which
            // the next lines assert.
            until { card(1).thumbPath != before.thumbPath }
            val after = card(1)
            assertEquals(before.imagePath, after.imagePath)
            assertTrue(File(after.thumbPath!!).length() > 0)
        }
    }
}
