package com.example.govori.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.tts.Voice
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.findViewTreeCompositionContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import androidx.test.core.app.ActivityScenario
import com.example.govori.MainActivity
import com.example.govori.StubServer
import com.example.govori.TestApp
import com.example.govori.data.AppDatabase
import com.example.govori.data.GroupIds
import com.example.govori.messenger.MessengerMode
import com.example.govori.ui.screens.CardClickBehavior
import com.example.govori.ui.theme.ThemeMode
import com.example.govori.utils.PrefsManager
import java.io.File
import java.util.Locale
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** J14 (sets) and J17 (the settings hub and its screens), run from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SetsAndSettingsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = TestApp.app
    private val db get() = AppDatabase.getDatabase(app)

    @Before
    fun online() = TestApp.online()

    @After
    fun reset() = TestApp.reset()

    @Test
    fun createEditAndViewASetAndChooseItsCategories() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity(::resumeCompositionOnMainThread)
            val groupId = PrefsManager(app).activeGroupId
            fun set(name: String) = runBlocking { db.setDao().getAllList(groupId) }.firstOrNull { it.name == name }
            compose.onNodeWithTag("communicatorMenuButton").performClick()
            compose.onNodeWithTag("adminSetsTab").performClick()
            compose.onNodeWithTag("addCardButton").performClick()
            compose.onNodeWithTag("setFormName").performTextInput("Прогулка")
            compose.onNodeWithTag("setFormSave").performClick()
            // Saved, the form goes back to the admin list, which shows the new set.
            compose.waitFor { set("Прогулка")?.let { compose.onAllNodesWithTag("setEdit_${it.id}").fetchSemanticsNodes().isNotEmpty() } == true }
            val id = set("Прогулка")!!.id
            // Edited from the admin list.
            compose.onNodeWithTag("setEdit_$id").performClick()
            compose.shows(hasTestTag("setFormName") and hasText("Прогулка"))
            compose.onNodeWithTag("setFormName").performTextClearance()
            compose.onNodeWithTag("setFormName").performTextInput("Парк")
            compose.onNodeWithTag("setFormSave").performClick()
            compose.waitFor { compose.onAllNodesWithTag("setFormName").fetchSemanticsNodes().isEmpty() }
            assertEquals(id, set("Парк")?.id)
            // Nothing in the app links to the set's view and categories screens: they are opened by route.
            scenario.onActivity { navController(it).navigate("/sets/$id") }
            compose.shows(hasTestTag("setViewCategories"))
            compose.onNodeWithTag("setViewCategories").assertTextEquals("Категории не выбраны")
            scenario.onActivity { navController(it).navigate("/sets/$id/categories") }
            val food = runBlocking { db.categoryDao().getAllList(groupId) }.first { it.name == "Еда" }
            compose.shows(hasTestTag("setCategory_${food.id}"))
            compose.onNodeWithTag("setCategory_${food.id}").performClick()
            compose.onNodeWithTag("setCategoriesSave").performClick()
            compose.waitFor {
                runBlocking { db.setDao().getSetCategoryCrossRefs(id) }.map { it.categoryId } == listOf(food.id)
            }
            compose.shows(hasTestTag("setViewCategories") and hasText("Еда"))
            compose.onNodeWithTag("setViewCategories").assertTextEquals("Еда")
        }
    }

    @Test
    fun speechSettingsChooseADeviceVoiceAndAServerVoiceWithPreviews() {
        ShadowTextToSpeech.addVoice(Voice("ru-ru-x-ruf-local", Locale("ru", "RU"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ActivityScenario.launch(MainActivity::class.java).use {
            TestApp.ttsReady()
            val prefs = PrefsManager(app)
            // Server voices are paid through the guest session the app opens at start.
            compose.waitFor { prefs.guestUserId != null }
            openSettings()
            compose.onNodeWithTag("settingsHubSpeech").performClick()
            compose.shows(hasTestTag("ttsDeviceVoice_ru-ru-x-ruf"))
            // Device voice: chosen, and its demo spoken.
            compose.onNodeWithTag("ttsDeviceVoice_ru-ru-x-ruf").performScrollTo().performClick()
            compose.waitFor { prefs.cardsBrowserVoice == "ru-ru-x-ruf-local" }
            assertEquals("browser", prefs.cardsVoiceProvider)
            compose.onNodeWithTag("ttsDeviceVoiceDemo_ru-ru-x-ruf").performClick()
            assertEquals("Это пример голоса.", TestApp.lastSpoken())
            // Server voice: the provider, a voice, and its preview, synthesised by the server and cached.
            compose.onNodeWithTag("ttsProviderYandex").performClick()
            compose.shows(hasTestTag("ttsYandexVoice_alena"))
            compose.onNodeWithTag("ttsYandexVoice_alena").performScrollTo().performClick()
            assertEquals("yandex" to "alena", prefs.cardsVoiceProvider to prefs.cardsYandexVoice)
            compose.onNodeWithTag("ttsYandexVoicePreview_alena").performClick()
            // While it loads, only that voice shows as previewing.
            compose.onNodeWithTag("ttsYandexVoicePreview_filipp").assertIsEnabled()
            compose.onNodeWithTag("ttsSettingsList").performScrollToKey("audioCache")
            compose.waitFor { compose.onAllNodesWithText("Демо запущено").fetchSemanticsNodes().isNotEmpty() }
            // The cache count is read again after the preview's message is set, in a coroutine of its own.
            compose.shows(hasText("Кэш озвучки: записей 1", substring = true))
        }
    }

    @Test
    fun appearanceAndMessengerModeAreStoredAndALocalGroupHasNoParticipants() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val prefs = PrefsManager(app)
            openSettings()
            compose.onNodeWithTag("settingsHubAppearance").performClick()
            compose.onNodeWithTag("cardClickAddToSelected").performClick()
            compose.onNodeWithTag("themeDark").performScrollTo().performClick()
            compose.waitFor { prefs.themeMode == ThemeMode.DARK }
            assertEquals(CardClickBehavior.ADD_TO_SELECTED, prefs.cardClickBehavior)
            // The category width slider sets category width, kept in step with card width.
            compose.onNodeWithTag("categoryWidthSlider").performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(200f) }
            compose.waitFor { prefs.categoryWidthDp == 200f }
            assertEquals(200f, prefs.cardWidthDp)
            compose.onNodeWithTag("cardBehaviorSettingsBackButton").performClick()
            compose.onNodeWithTag("settingsHubMessenger").performClick()
            compose.onNodeWithTag("messengerModeFeed").performClick()
            compose.waitFor { prefs.messengerSettings.mode == MessengerMode.COMMUNICATOR_WITH_HISTORY }
            // A local group has no participants: the screen says so and lists nobody.
            compose.onNodeWithTag("messengerModeSettingsBackButton").performClick()
            compose.onNodeWithTag("settingsHubParticipants").performClick()
            compose.shows(hasTestTag("participantsLocalNotice"))
            compose.onNodeWithTag("participantsList").onChildren().assertCountEquals(1)
        }
    }

    @Test
    fun participantsOfAServerGroupAreRenamedVoicedLeftOutOfTheGroupChatAndPhotographed() {
        // An account registered on the server; signed in on the device, its server group becomes the workspace.
        val email = "p${System.nanoTime()}@example.com"
        val account = JSONObject().put("username", email).put("password", "secret1").put("confirm_password", "secret1")
        val cookie = StubServer.call("POST", "/api/v3/auth/register", account).second.getString("__cookie")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity(::resumeCompositionOnMainThread)
            // Signed in once the start is done (guest session, device roster linking the local group).
            compose.waitFor { runBlocking { db.groupDao().getServerGroupId(GroupIds.DEFAULT_LOCAL) } != null }
            compose.onNodeWithTag("communicatorMenuButton").performClick()
            compose.onNodeWithTag("adminOptionsButton").performClick()
            compose.onNodeWithTag("accountMenuItem").performClick()
            compose.onNodeWithTag("accountLoginButton").performClick()
            compose.onNodeWithTag("authEmailInput").performTextInput(email)
            compose.onNodeWithTag("authPasswordInput").performTextInput("secret1")
            compose.onNodeWithTag("authSubmitButton").performClick()
            // Signed in, the form goes back; the app's PrefsManager holds the active group in memory, a fresh one reads it.
            compose.waitFor { compose.onAllNodesWithTag("authScreen").fetchSemanticsNodes().isEmpty() }
            assertTrue(GroupIds.isServerBacked(PrefsManager(app).activeGroupId))
            val groupId = PrefsManager(app).activeGroupId
            fun participants() = StubServer.call("GET", "/api/v3/groups/$groupId/messenger/participant-voices", cookie = cookie)
                .second.getJSONArray("participant_voices").let { a -> (0 until a.length()).map(a::getJSONObject) }
            val student = participants().first { it.getBoolean("is_student") }.getInt("profile_id")
            val companion = participants().first { !it.getBoolean("is_student") }.getInt("profile_id")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithTag("adminOptionsButton").performClick()
            compose.onNodeWithTag("settingsMenuItem").performClick()
            compose.onNodeWithTag("settingsHubParticipants").performClick()
            // The companion: a display name, a server voice, and out of the group chat; each save
            // disables the row until the server answers.
            compose.shows(hasTestTag("participantName_$companion"))
            fun saved() = compose.waitFor { compose.onAllNodes(hasTestTag("participantVoice_$companion") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("participantName_$companion").performTextClearance()
            compose.onNodeWithTag("participantName_$companion").performTextInput("Бабушка")
            compose.onNodeWithTag("participantSaveName_$companion").performClick()
            saved()
            compose.onNodeWithTag("participantVoice_$companion").performClick()
            compose.onNodeWithText("Яндекс: Алёна").performClick()
            saved()
            compose.onNodeWithTag("participantMember_$companion").performClick()
            saved()
            val companionOnServer = participants().first { it.getInt("profile_id") == companion }
            assertEquals(listOf("Бабушка", "yandex", "alena"), listOf("display_name", "voice_provider", "voice_id").map(companionOnServer::getString))
            assertEquals(false, companionOnServer.getBoolean("group_conversation_member"))
            // The student's photo, picked from the gallery and uploaded.
            assertTrue(participants().first { it.getInt("profile_id") == student }.isNull("photo_url"))
            compose.onNodeWithTag("participantPhoto_$student").performClick()
            val photo = File(app.cacheDir, "picked.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
            compose.waitFor { !participants().first { it.getInt("profile_id") == student }.isNull("photo_url") }
        }
    }

    private fun openSettings() {
        compose.onNodeWithTag("communicatorMenuButton").performClick()
        compose.onNodeWithTag("adminOptionsButton").performClick()
        compose.onNodeWithTag("settingsMenuItem").performClick()
    }
}

/**
 * The activity's NavController (the nav graph's own, held in setContent), found through the
 * lifecycle observer it registers on the activity.
 */
private fun navController(activity: ComponentActivity): NavController {
    val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap")
        .apply { isAccessible = true }.get(activity.lifecycle) as Iterable<Map.Entry<Any, Any>>
    val observer = observers.map { it.key }.first { it.javaClass.name.startsWith("androidx.navigation.internal.NavControllerImpl") }
    val impl = observer.javaClass.declaredFields.single().apply { isAccessible = true }.get(observer)
    return impl.javaClass.getDeclaredField("navController").apply { isAccessible = true }.get(impl) as NavController
}

/**
 * Waits for [condition], letting the main looper run meanwhile: on a device the main thread goes
 * on while the test waits, and work posted to it (view models, resumed screen coroutines) runs.
 */
private fun ComposeTestRule.waitFor(condition: () -> Boolean) =
    waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** Waits for a node that [matcher] finds (a screen just opened loads its data first). */
private fun ComposeTestRule.shows(matcher: SemanticsMatcher) = waitFor { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/**
 * On a device a screen's coroutines (rememberCoroutineScope, LaunchedEffect) resume on the main
 * thread. The compose test runs them on an unconfined dispatcher, so after a database or network
 * call they go on on that call's thread (a form saved through Room would navigate from Room's
 * thread). This sends such resumptions back to the main thread, as on a device.
 */
private fun resumeCompositionOnMainThread(activity: Activity) {
    val recomposer = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).findViewTreeCompositionContext()!!
    val applying = recomposer.effectCoroutineContext[ContinuationInterceptor]!!
    val deferring = applying.javaClass.getDeclaredField("delegate").apply { isAccessible = true }.get(applying)
    deferring.javaClass.getDeclaredField("parentDispatcher").apply { isAccessible = true }.set(deferring, MainThreadDispatcher)
}

private object MainThreadDispatcher : CoroutineDispatcher() {
    private val main = Handler(Looper.getMainLooper())

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (Looper.getMainLooper().isCurrentThread) block.run() else main.post(block)
    }
}
