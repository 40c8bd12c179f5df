/*
 * Exercises the outbox in two ways: OutboxFlushEngine's retry backoff on a hand-built row, and
 * OutboxDispatcher's queueing for a local group that has no server workspace. Both run against a
 * Robolectric Room database that the @After hook closes and deletes.
 */
package com.example.govori.outbox

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.govori.data.AppDatabase
import com.example.govori.data.OutboxEventEntity
import com.example.govori.network.SyncService
import com.example.govori.utils.PrefsManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db by lazy { AppDatabase.getDatabase(app) }

    @After
    fun close() {
        db.close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase("app_database")
    }

    private fun dispatcher(prefs: PrefsManager) = OutboxDispatcher(
        app, db.outboxDao(), db.cardDao(), db.categoryDao(), db.communicatorHistoryDao(), db.billingUsageEventDao(),
        db.setDao(),
        SyncService(
            app, db.cardDao(), db.categoryDao(), db.setDao(), db.communicatorHistoryDao(), prefs,
            db.groupDao(), db.billingUsageEventDao(), db.outboxDao(), db.messengerDao(),
        ),
        prefs,
    )

    @Test
    fun aRowThatKeepsFailingWaitsLongerEachTimeAndKeepsItsError() = runBlocking {
        val dao = db.outboxDao()
        // nextAttemptAt 0 makes the row due at once.
        val id = dao.insert(OutboxEventEntity(groupId = -1, type = "CARD_UPSERT", payload = "{}", createdAt = 0, attempts = 0, lastError = null, nextAttemptAt = 0))
        var now = 1_000L
        // The sender always throws "offline" and the clock reads the mutable now, so each drain
        // fails at a chosen time. The zero send delay adds no wait between sends.
        val engine = OutboxFlushEngine(dao, { true }, { error("offline") }, { -1 }, clock = { now }, sendDelayMs = 0)

        assertEquals(3_000L, engine.drainDue())
        now = 3_000L
        // The first failure, at 1000, schedules a retry 2000 ms later. The second failure, at
        // 3000, waits 4000 ms, to 7000, so the wait doubles with each attempt.
        assertEquals(7_000L, engine.drainDue())
        val row = dao.getOldest(-1)!!
        // The same row is updated in place: it counts two attempts and stores the last exception
        // message.
        assertEquals(id to 2, row.id to row.attempts)
        assertEquals("offline", row.lastError)
    }

    @Test
    fun localGroupChangesQueueOnceAndWaitForServerSync() = runBlocking {
        val prefs = PrefsManager(app)
        prefs.activeGroupId = -1
        val outbox = dispatcher(prefs)
        outbox.enqueueCardUpsert(5)
        outbox.enqueueCardUpsert(5)
        outbox.enqueueSetCardLink(1, 5)
        outbox.enqueueSetCardLink(1, 5)
        // Four enqueue calls for one card and one link leave three rows.
        assertEquals(3, db.outboxDao().countAll(-1))

        // Not signed in to a server workspace: the queue is kept as it is.
        outbox.flushNow()
        assertEquals(3, db.outboxDao().countAll(-1))
        // A row whose card is gone has nothing left to send.
        assertTrue(outbox.dispatch(db.outboxDao().getOldest(-1)!!))
    }
}
