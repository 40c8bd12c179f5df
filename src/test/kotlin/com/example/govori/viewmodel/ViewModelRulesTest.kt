/*
 * Checks view-model rules against a real Room database under Robolectric. SyncService,
 * OutboxDispatcher and the view models are built by hand from one lazily created database and
 * prefs instance, not through injection. Prefs start with the active group set to -1, so cards,
 * history and outbox rows all belong to that group. View-model results post back to the main
 * looper, which tests drive with awaitMain, or task by task, while waiting on state values. After
 * each test the database is closed, its singleton field cleared by reflection and its file
 * deleted, so the next test opens a new one.
 */
package com.example.govori.viewmodel

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.example.govori.TestApp
import com.example.govori.data.AppDatabase
import com.example.govori.data.CardEntity
import com.example.govori.data.demo.DemoWorkspaceSeeder
import com.example.govori.data.repository.WorkspaceGroupsRepository
import com.example.govori.di.RepositoryModule
import com.example.govori.di.UtilsModule
import com.example.govori.domain.model.Card
import com.example.govori.domain.usecase.AdoptServerAccountOnSignInUseCase
import com.example.govori.domain.usecase.MigrateLocalGroupToServerUseCase
import com.example.govori.domain.usecase.PromoteLocalVirtualInterlocutorUseCase
import com.example.govori.messenger.ConversationComposeSession
import com.example.govori.network.MessengerRealtimeClient
import com.example.govori.network.SyncService
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.presentation.viewmodel.SelectedCardsViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.viewmodels.ArasaacViewModel
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.TtsHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The rules the communicator, settings, pattern-lock and picture-search jobs rest on, through the app's view models. */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db by lazy { AppDatabase.getDatabase(app) }
    /**
     * Setting activeGroupId on first use makes -1 the group for every pref read and group-scoped
     * DAO call in the test.
     */
    private val prefs by lazy { PrefsManager(app).apply { activeGroupId = -1 } }
    private val sync by lazy {
        // Shared by the outbox and every view model built here, so they all work on the same DAOs
        // and prefs.
        SyncService(
            app, db.cardDao(), db.categoryDao(), db.setDao(), db.communicatorHistoryDao(), prefs,
            db.groupDao(), db.billingUsageEventDao(), db.outboxDao(), db.messengerDao(),
        )
    }
    private val outbox by lazy {
        OutboxDispatcher(
            app, db.outboxDao(), db.cardDao(), db.categoryDao(), db.communicatorHistoryDao(),
            db.billingUsageEventDao(), db.setDao(), sync, prefs,
        )
    }
    /**
     * onInit is called with SUCCESS by hand so the helper treats the shadow engine as ready before
     * anything is spoken.
     */
    private val tts by lazy { TtsHelper(app).apply { onInit(TextToSpeech.SUCCESS) } }

    @After
    fun close() {
        db.close()
        // Clears the static INSTANCE field so the next getDatabase call builds a new database
        // instead of returning this closed one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase("app_database")
    }

    /** View-model work hops to IO and back to the main looper; run it until [done] holds. */
    private fun awaitMain(done: () -> Boolean) {
        // Ten-second deadline; each pass runs every queued main-looper task, then sleeps 10 ms to
        // give IO work time to post back.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Each call builds a new view model over the shared fields, with its own compose session.
     */
    private fun selectedCards() = SelectedCardsViewModel(
        db.cardDao(), db.communicatorHistoryDao(), db.setDao(), UtilsModule.provideApiService(), tts, prefs,
        sync, outbox, ConversationComposeSession(),
    )

    private fun mainViewModel(): MainViewModel {
        val compose = ConversationComposeSession()
        // The same conversation outbox and promote use case are passed to the migration use case
        // and the conversation repository, so all of them share one queue.
        val conversationOutbox = UtilsModule.provideConversationOutbox(outbox)
        val promote = PromoteLocalVirtualInterlocutorUseCase(sync, db.messengerDao(), db.communicatorHistoryDao(), conversationOutbox)
        val groups = WorkspaceGroupsRepository(
            db.groupDao(), db.cardDao(), db.categoryDao(), db.setDao(), db.communicatorHistoryDao(), db.outboxDao(),
            db.messengerDao(), prefs,
            DemoWorkspaceSeeder(app, db, db.cardDao(), db.categoryDao(), db.setDao(), db.communicatorHistoryDao(), db.messengerDao(), prefs),
        )
        val conversations = UtilsModule.provideMessengerConversationsRepository(
            sync, db.messengerDao(), UtilsModule.provideLocalVirtualInterlocutorRepository(db.messengerDao(), db.communicatorHistoryDao()),
        )
        return MainViewModel(
            db.cardDao(), db.categoryDao(), db.communicatorHistoryDao(), db.setDao(), UtilsModule.provideApiService(), tts,
            prefs, sync, outbox, groups, MigrateLocalGroupToServerUseCase(sync, groups, promote, prefs),
            AdoptServerAccountOnSignInUseCase(groups, prefs), promote,
            UtilsModule.provideMessengerSettingsRepository(prefs, sync),
            UtilsModule.provideMessengerParticipantsRepository(sync, prefs, db.messengerDao()), conversations,
            UtilsModule.provideMessengerConversationRepository(sync, db.communicatorHistoryDao(), db.messengerDao(), db.cardDao(), conversationOutbox),
            RepositoryModule.provideCardsRepository(db, prefs, sync, outbox),
            RepositoryModule.provideSetsRepository(db, prefs, sync, outbox), compose,
            MessengerRealtimeClient(prefs, sync, conversations), app,
        )
    }

    @Test
    fun playingTheSelectedCardsSpeaksTheirWordsAndWritesOneHistoryRow() {
        // With AI generation off, the spoken text is just the card names joined by a space.
        prefs.useAiPhraseGeneration = false
        val (want, drink) = runBlocking {
            // Real rows are inserted so the play has stored cards whose usage count and ids it can
            // update and record.
            listOf("Хочу", "пить").map { db.cardDao().insertCardReturningId(CardEntity(groupId = -1, name = it)).toInt() }
        }
        val vm = selectedCards()
        vm.selectCard(Card(id = want, name = "Хочу"), removeOnSecondClick = false)
        vm.selectCard(Card(id = drink, name = "пить"), removeOnSecondClick = false)
        var played: List<Card>? = null
        // A second tap before the first play has started is ignored.
        repeat(2) { vm.playSelected { played = it } }

        // The shadow of the most recently created TextToSpeech, which here is the engine built by
        // the lazy tts field.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        awaitMain { engine.lastSpokenText != null }
        assertEquals("Хочу пить", engine.lastSpokenText)
        // single() fails if the double tap wrote two history rows.
        val row = runBlocking { db.communicatorHistoryDao().getAllHistoryList(-1) }.single()
        // The text joins names with a space, while the ids are stored comma-separated in selection
        // order.
        assertEquals("Хочу пить" to "$want,$drink", row.text to row.cardIdsCsv)
        // A count of 1 after the play shows only one of the two taps was counted.
        assertEquals(1, runBlocking { db.cardDao().getCardById(want) }!!.usageCount)

        // Finishing the utterance by hand is what completes playback and lets the callback run.
        engine.utteranceProgressListener.onDone("SPEECH_UTTERANCE_ID")
        awaitMain { played != null }
        // The callback receives the played cards in the order they were selected.
        assertEquals(listOf(want, drink), played!!.map { it.id })
        // clearSelectedCardsOnPlay is on by default.
        assertTrue(vm.selectedCards.value.isEmpty())
        assertFalse(vm.audioPlayback.value.isActive)
    }

    @Test
    fun aSecondTapRemovesTheCardOnlyWhenThatSettingIsOn() {
        val vm = selectedCards()
        val card = Card(id = 7, name = "Мяч")
        vm.selectCard(card, removeOnSecondClick = false)
        // Without the setting, a repeat tap keeps a single copy: it neither duplicates the card
        // nor removes it.
        vm.selectCard(card, removeOnSecondClick = false)
        assertEquals(listOf(card), vm.selectedCards.value)
        // Matched by id: the grid's copy of the card may carry newer counters.
        vm.selectCard(card.copy(usageCount = 3), removeOnSecondClick = true)
        assertTrue(vm.selectedCards.value.isEmpty())
    }

    @Test
    fun aSettingsChangeIsStoredPerGroupAndReadBackByTheNextViewModel() {
        val settings = SettingsViewModel(prefs, sync, outbox)
        settings.updateClearSelectedCardsOnPlay(false)
        settings.updateRemoveCardOnSecondClick(false)
        // The synced setting's server push fails for a local group, so it waits in the outbox; the
        // second-tap setting stays on the device.
        awaitMain { runBlocking { db.outboxDao().countAll(-1) } == 1 && !prefs.removeCardOnSecondClick }

        // A new PrefsManager rereads stored values, showing the changes were persisted and not
        // only held in memory.
        val reread = PrefsManager(app)
        val next = SettingsViewModel(reread, sync, outbox)
        assertFalse(next.clearSelectedCardsOnPlay.value)
        assertFalse(next.removeCardOnSecondClick.value)
        // Another group has its own clear-after-play setting; the second-tap one is the device's.
        reread.activeGroupId = -2
        awaitMain { next.clearSelectedCardsOnPlay.value }
        assertFalse(next.removeCardOnSecondClick.value)
    }

    @Test
    fun aPatternChangedFromMainViewModelIsTheOneTheLockExpects() {
        val settings = SettingsViewModel(prefs, sync, outbox)
        // 3, 4, 5 is the pattern the settings view model reports before any change.
        awaitMain { settings.patternLock.value == listOf(3, 4, 5) }
        // Written through a different view model; the settings view model can see it only through
        // the shared prefs.
        mainViewModel().updatePatternLock(listOf(0, 4, 8, 5))
        awaitMain { settings.patternLock.value == listOf(0, 4, 8, 5) }

        // Resetting stores no pattern, which reads back as none.
        settings.resetToDefaults()
        awaitMain { prefs.patternLock.isEmpty() }
        // A new view model on freshly read prefs also reports the reset pattern as an empty list.
        assertEquals(emptyList<Int>(), SettingsViewModel(PrefsManager(app), sync, outbox).patternLock.value)
    }

    @Test
    fun aPictogramSearchThatReplacesAnotherStaysLoadingUntilItsOwnAnswer() {
        TestApp.online()
        val search = ArasaacViewModel(app)
        val looper = shadowOf(Looper.getMainLooper())
        // One 10-second deadline covers both searches.
        val deadline = System.currentTimeMillis() + 10_000
        search.searchPictograms("кошка")
        // The first answer has come back but waits for the main thread when a new search replaces it.
        while (looper.isIdle) {
            check(System.currentTimeMillis() < deadline) { "no answer to the first search" }
            Thread.sleep(5)
        }
        // Started while the first answer's task is still queued on the main looper.
        search.searchPictograms("собака")
        // The replaced search winds down first; loading ends only with the new search's answer.
        while (search.searchedQuery.value != "собака") {
            check(System.currentTimeMillis() < deadline) { "no answer to the second search" }
            // Runs main-looper tasks one at a time so the loading flag can be checked after each;
            // sleeps when nothing is queued.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            // After every task, including the first search's late answer, loading must still be on
            // unless the second query's result is already shown.
            assertTrue(search.isLoading.value || search.searchedQuery.value == "собака")
        }
    }
}
