/*
 * Checks the parts of the sync core that need no server, against a Robolectric Room database: the
 * local token wallet, the push and lifecycle conflict resolvers, and the configured server
 * address. Each test builds a SyncService from the shared database's DAOs and a PrefsManager. The
 * @After hook tears the database down so that every test starts empty.
 */
package com.example.govori.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.govori.data.AppDatabase
import com.example.govori.utils.PrefsManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the network core that hold without a server. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db by lazy { AppDatabase.getDatabase(app) }

    @After
    fun close() {
        db.close()
        // Clearing the static INSTANCE field by reflection lets the next test's getDatabase build
        // a new database instead of returning this closed one. Deleting the file then drops its
        // rows.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase("app_database")
    }

    private fun service(prefs: PrefsManager) = SyncService(
        app, db.cardDao(), db.categoryDao(), db.setDao(), db.communicatorHistoryDao(), prefs,
        db.groupDao(), db.billingUsageEventDao(), db.outboxDao(), db.messengerDao(),
    )

    @Test
    fun localWalletSpendsTheFeatureCostAndRefusesBelowIt() = runBlocking {
        val prefs = PrefsManager(app)
        val sync = service(prefs)
        // The cached billing config is the wallet's only input here: 20 trial tokens, and a
        // phrase_generation cost of 3.
        prefs.billingConfigCacheJson =
            """{"token_wallet":{"trial_tokens":20,"warning_threshold":10},"usage_limits":{"phrase_generation":{"token_cost":3}}}"""
        assertEquals(20, sync.getLocalBillingTokenBalance())

        val spend = sync.spendLocalBillingTokens("phrase_generation", mapOf("text" to "мама")).getOrThrow()
        assertEquals(20, spend.tokenBalanceBefore)
        // 20 minus the feature's token_cost of 3 leaves 17, and the wallet reports that same
        // balance afterwards.
        assertEquals(17, spend.tokenBalanceAfter)
        assertEquals(17, sync.getLocalBillingTokenBalance())
        val event = db.billingUsageEventDao().getById(spend.usageEventId)!!
        assertEquals("local" to 3, event.walletScope to event.tokensUsed)

        prefs.localBillingTokenBalance = 2
        // A balance of 2 is below the cost of 3, so the spend fails, leaves the balance untouched
        // and writes no second usage event.
        assertTrue(sync.spendLocalBillingTokens("phrase_generation").isFailure)
        assertEquals(2, sync.getLocalBillingTokenBalance())
        assertEquals(1, db.billingUsageEventDao().getRecent().first().size)
    }

    @Test
    fun staleVersionsAreRebasedOntoTheServersAndLifecycleAnswersClassified() {
        val conflicts = listOf(
            SyncConflict(type = "card", id = 7, conflict = "version_mismatch", server_version = 5),
            SyncConflict(type = "set_card", set_id = 2, card_id = 7, conflict = "version_mismatch", server_version = 3),
        )
        // Both conflicts are version mismatches that carry a server version, so classify returns a
        // Rebase rather than an unresolved outcome.
        val rebases = (SyncPushConflictResolver.classify(conflicts) as SyncPushConflictOutcome.Rebase).rebases
        val changes = SyncPushChanges(
            cards = listOf(CardPushChange("update", id = 7, sync_version = 2), CardPushChange("update", id = 8, sync_version = 2)),
            set_cards = listOf(SetCardPushChange("update", set_id = 2, card_id = 7, sync_version = 1)),
        ).rebasedOnto(rebases)
        // Card 7 takes the server's version 5. Card 8 has no conflict and keeps its own 2.
        assertEquals(listOf(5, 2), changes.cards!!.map { it.sync_version })
        assertEquals(3, changes.set_cards!!.single().sync_version)

        val missing = listOf(SyncConflict(type = "card", id = 7, conflict = "not_found"))
        // A not_found conflict has no server version to rebase onto, so the push outcome is
        // Unresolved. The lifecycle resolver instead treats the missing row as already done for a
        // delete, and as needing recreation for a restore.
        assertTrue(SyncPushConflictResolver.classify(missing) is SyncPushConflictOutcome.Unresolved)
        assertEquals(LifecycleConflictOutcome.IDEMPOTENT, LifecycleConflictResolver.classify("delete", missing))
        assertEquals(LifecycleConflictOutcome.RECREATE, LifecycleConflictResolver.classify("restore", missing))
        assertEquals(LifecycleConflictOutcome.UNRESOLVED, LifecycleConflictResolver.classify("delete", listOf(SyncConflict())))
    }

    @Test
    fun theServerAddressIsTheBuildSetting() {
        val prefs = PrefsManager(app)
        assertEquals("http://127.0.0.1:8000/", prefs.syncServerBaseUrl)
        assertEquals(SyncServer.CONFIGURED, prefs.syncServer)
        // A media path with a leading slash is appended to the base URL without doubling the
        // slash.
        assertEquals("http://127.0.0.1:8000/uploads/a.png", service(prefs).resolveMediaUrl("/uploads/a.png"))
    }
}
