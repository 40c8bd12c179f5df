/*
 * Tests the DAOs and the workspace groups repository against the real AppDatabase under
 * Robolectric. Each test opens the process-wide instance and tears it down afterwards. The card,
 * set, history and outbox tests work in group -1 and insert their rows directly. The first test
 * instead goes through ensureDefaultGroup and checks what the demo seeder wrote. Every assertion
 * reads back through DAO methods, taking the first value of each Flow.
 */
package com.example.govori.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.govori.data.demo.DemoWorkspaceSeeder
import com.example.govori.data.repository.WorkspaceGroupsRepository
import com.example.govori.utils.PrefsManager
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data jobs on the app's own Room database, opened as the app opens it. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Robolectric's application context. The database, prefs and seeder are all built on it.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        // Runs before each test, after the previous test's close() has cleared the cached instance
        // and deleted the file.
        db = AppDatabase.getDatabase(app)
    }

    @After
    fun close() {
        // The app keeps one database per process; each test starts from an empty file.
        db.close()
        // Reflection makes the private static INSTANCE field writable and sets it to null, after
        // the database is closed and before its file is deleted.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase("app_database")
    }

    /**
     * Builds the repository on the test's DAOs and the given prefs, with a demo seeder on the same
     * database. Seeding and the checks below therefore see one store.
     */
    private fun groups(prefs: PrefsManager) = WorkspaceGroupsRepository(
        db.groupDao(), db.cardDao(), db.categoryDao(), db.setDao(), db.communicatorHistoryDao(),
        db.outboxDao(), db.messengerDao(), prefs,
        DemoWorkspaceSeeder(
            app, db, db.cardDao(), db.categoryDao(), db.setDao(), db.communicatorHistoryDao(),
            db.messengerDao(), prefs,
        ),
    )

    @Test
    fun firstStartCreatesTheDefaultGroupSeededOnceFromTheDemoBundle() = runBlocking {
        val prefs = PrefsManager(app)
        val id = groups(prefs).ensureDefaultGroup("Моя группа")

        // The new group's id is a local one, and it becomes the active group in prefs.
        assertTrue(GroupIds.isLocal(id))
        assertEquals(id, prefs.activeGroupId)
        // The stored group carries the demo bundle's name, not the name passed to
        // ensureDefaultGroup.
        assertEquals("Демо", db.groupDao().getById(id)!!.name)
        val cards = db.cardDao().getAllLiveCards(id).first()
        assertEquals(listOf("Яблоко", "Вода", "Хлеб", "Мяч", "Машинка", "Да"), cards.map { it.name })
        // File.length() is 0 for a missing file, so this proves that each seeded image exists and
        // is non-empty. The !! fails the test if any imagePath is null.
        assertTrue(cards.all { File(it.imagePath!!).length() > 0 })
        assertEquals(listOf("Еда", "Игры"), db.categoryDao().getAllList(id).map { it.name })
        val setId = prefs.activeSetId!!
        // The active set holds exactly the six seeded cards and links both categories.
        assertEquals(cards.map { it.id }.toSet(), db.setDao().getCardIdsForSet(setId).toSet())
        assertEquals(2, db.setDao().getSetCategoryCrossRefs(setId).size)
        // The companion's greeting goes into the local conversation the group got first.
        val greeting = db.communicatorHistoryDao().getAllHistoryList(id).single()
        assertEquals("Привет! Что ты хочешь?", greeting.text)
        assertNotNull(db.messengerDao().getConversation(greeting.conversationId!!))
        // prefs record six seeded cards, matching the list above.
        assertEquals(6, prefs.demoSeedCardCount)

        // A second start finds the group and adds nothing.
        assertEquals(id, groups(prefs).ensureDefaultGroup("Моя группа"))
        // Group, card and history counts are unchanged after the second call, so seeding happened
        // once.
        assertEquals(1, db.groupDao().countGroups())
        assertEquals(6, db.cardDao().getAllCardsAcrossGroups().size)
        assertEquals(1, db.communicatorHistoryDao().getAllHistoryList(id).size)
    }

    @Test
    fun cardIsCreatedReorderedTrashedRestoredAndDeletedForGood() = runBlocking {
        val cards = db.cardDao()
        // The default id lets the table assign ids. The returned Long is narrowed to Int for the
        // other DAO calls.
        val a = cards.insertCardReturningId(CardEntity(groupId = -1, name = "a", sortOrder = 10)).toInt()
        val b = cards.insertCardReturningId(CardEntity(groupId = -1, name = "b", sortOrder = 20)).toInt()
        cards.updateCard(cards.getCardById(b)!!.copy(sortOrder = 5))
        // b moved to order 5, below a's 10, so custom order lists b first.
        assertEquals(listOf(b, a), cards.getCardsByCustomOrder(-1).first().map { it.id })
        // A move stamps the order with the time in milliseconds, past Int's range.
        val now = System.currentTimeMillis()
        cards.updateSortOrderByTimestamp(a, now)
        // MAX reads the millisecond stamp on a and MIN reads the 5 on b, both as Long.
        assertEquals(now to 5L, cards.getMaxSortOrder(-1) to cards.getMinSortOrder(-1))

        cards.markDeleted(a, "1700000000000")
        // After markDeleted, a leaves the board list and becomes the only trashed card.
        assertEquals(listOf(b), cards.getAllCards(-1).first().map { it.id })
        assertEquals(listOf(a), cards.getDeletedCards(-1).first().map { it.id })
        cards.restore(a)
        assertTrue(cards.getDeletedCards(-1).first().isEmpty())

        // A card switched off globally stays among the live cards but leaves the board.
        cards.updateUnavailableNow(b, true)
        // unavailableNow hides b from getAllCards, yet getAllLiveCards still returns both cards.
        assertEquals(listOf(a), cards.getAllCards(-1).first().map { it.id })
        assertEquals(2, cards.getAllLiveCards(-1).first().size)

        val set = db.setDao().insert(SetEntity(groupId = -1, name = "s")).toInt()
        db.setDao().updateSetCards(set, listOf(a, b))
        cards.deleteCardById(a)
        // After a hard delete, getCardById finds nothing, not even in the trash.
        assertNull(cards.getCardById(a))
        // Deleting the row cascades to its set links.
        assertEquals(listOf(b), db.setDao().getCardIdsForSet(set))
    }

    @Test
    fun setMembershipAndPerSetAvailability() = runBlocking {
        val sets = db.setDao()
        val cat = db.categoryDao().insertReturningId(CategoryEntity(groupId = -1, name = "c", sortOrder = 0)).toInt()
        val a = db.cardDao().insertCardReturningId(CardEntity(groupId = -1, name = "a", categoryId = cat)).toInt()
        val b = db.cardDao().insertCardReturningId(CardEntity(groupId = -1, name = "b")).toInt()
        val set = sets.insert(SetEntity(groupId = -1, name = "s")).toInt()

        sets.insertSetCardCrossRef(SetCardCrossRef(setId = set, cardId = a, sortOrder = 3, boost = 1))
        sets.addCardToSetAsUnavailable(set, b)
        assertEquals(listOf(b), sets.getUnavailableCardIdsForSet(set))
        // true for b's unavailable link, and null for a card with no link to the set, here id 999.
        assertEquals(true, sets.isCardUnavailableInSet(set, b))
        assertNull(sets.isCardUnavailableInSet(set, 999))
        sets.updateCardAvailabilityInSet(set, b, false)
        // Clearing the flag makes both linked cards available.
        assertEquals(setOf(a, b), sets.getAvailableCardIdsForSet(set).toSet())
        // Order entries of a container: the cards of that category.
        assertEquals(listOf(SetMixedOrderEntry(3, 1)), sets.getSetCardOrderEntriesForParent(set, cat))
        assertEquals(listOf(SetMixedOrderEntry(null, 0)), sets.getSetCardOrderEntriesForParent(set, null))
        assertEquals(setOf("a", "b"), sets.getSetWithCards(set).cards.map { it.name }.toSet())
        // The same link also resolves from the card's side.
        assertEquals(listOf("s"), sets.getCardWithSets(a)!!.sets.map { it.name })

        sets.updateCardSets(a, emptyList())
        // Emptying a's set list removes its only link, leaving b.
        assertEquals(listOf(b), sets.getCardIdsForSet(set))

        // A trashed set leaves the group's list and getById, but its set-with-cards still loads, so it can be restored.
        sets.markDeleted(set, "1700000000000")
        assertTrue(sets.getAll(-1).first().isEmpty())
        assertEquals(listOf(set), sets.getDeleted(-1).first().map { it.id })
        assertNull(sets.getById(set))
        assertNotNull(sets.getSetWithCards(set).set.deletedAt)
        sets.restore(set)
        // After restore, the set is back in the group's list.
        assertEquals(listOf(set), sets.getAllList(-1).map { it.id })
    }

    @Test
    fun usageCountsAndLastUsedRise() = runBlocking {
        val a = db.cardDao().insertCardReturningId(CardEntity(groupId = -1, name = "a")).toInt()
        val b = db.cardDao().insertCardReturningId(CardEntity(groupId = -1, name = "b")).toInt()
        val set = db.setDao().insert(SetEntity(groupId = -1, name = "s")).toInt()
        db.setDao().updateSetCards(set, listOf(a, b))

        // Two card-level increments give usageCount 2, and lastUsedAt ends at 200 from the later
        // call. The set-level increment only changes the link row checked below.
        db.cardDao().incrementUsage(b, 100)
        db.cardDao().incrementUsage(b, 200)
        db.setDao().incrementCardUsage(set, b, 200)
        val used = db.cardDao().getCardById(b)!!
        assertEquals(2, used.usageCount)
        assertEquals(200L, used.lastUsedAt)
        assertEquals(listOf(b, a), db.cardDao().getCardsByUsageCount(-1).first().map { it.id })
        // This query sorts lastUsedAt descending and b's 200 is the latest stamp, so b leads.
        assertEquals(listOf(b, a), db.cardDao().getCardsByLastUsedAsc(-1).first().map { it.id })
        val link = db.setDao().getSetCardCrossRefs(set).single { it.cardId == b }
        // The link counts only the single set-level increment: count 1, at time 200.
        assertEquals(1, link.usageCount)
        assertEquals(200L, link.lastUsedAt)
    }

    @Test
    fun historyRowIsWrittenAndEdited() = runBlocking {
        val history = db.communicatorHistoryDao()
        val id = history.insertHistory(
            CommunicatorHistoryEntity(groupId = -1, text = "мама вода", cardIdsCsv = "1,2", isPhrase = true, localPending = true),
        ).toInt()
        val row = history.getHistoryById(id)!!
        // updateHistory gets a copy of the stored row with the text and the edited flag changed.
        history.updateHistory(row.copy(text = "мама, дай воды", isManuallyEdited = true))

        val edited = history.getAllHistory(-1).first().single()
        assertEquals("мама, дай воды", edited.text)
        assertTrue(edited.isManuallyEdited)
        // The row was inserted with localPending true, so it is the group's only pending entry
        // until markHistorySynced clears the flag.
        assertEquals(listOf(id), history.getPendingHistory(-1).map { it.id })
        history.markHistorySynced(id, 77, 5)
        assertFalse(history.getHistoryById(id)!!.localPending)
    }

    @Test
    fun outboxRowIsStoredAndReadBack() = runBlocking {
        val outbox = db.outboxDao()
        val first = outbox.insert(OutboxEventEntity(groupId = -1, type = "card_upsert", payload = "{\"cardId\":1}", createdAt = 10))
        outbox.insert(OutboxEventEntity(groupId = -1, type = "set_upsert", payload = "{\"setId\":2}", createdAt = 20))

        // At time 15 only the first row is due, and its id matches the id that insert returned.
        assertEquals(first, outbox.getNextDue(-1, 15)!!.id)
        outbox.scheduleRetry(first, 500, "offline")
        // The first row now waits, so the second one is due.
        assertEquals("set_upsert", outbox.getNextDue(-1, 100)!!.type)
        // The expected 20 is the createdAt given to the set_upsert row.
        assertEquals(20L, outbox.getEarliestNextAttempt(-1))
        // countPending matches on both the type and the exact payload text.
        assertEquals(1, outbox.countPending(-1, "card_upsert", "{\"cardId\":1}"))
        // The error passed to scheduleRetry is stored on the row. The extra type "x" in the list
        // matches nothing.
        assertEquals("offline", outbox.getByTypes(-1, listOf("card_upsert", "x")).single().lastError)
        outbox.deleteById(first)
        // Only the set_upsert row remains in the group.
        assertEquals(1, outbox.countAll(-1))
    }
}
