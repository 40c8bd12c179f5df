/*
 * Exercises the app's network layer directly, without UI: SyncService, OutboxDispatcher,
 * CardsRepositoryImpl, WorkspaceGroupsRepository and the migration use case, wired by hand over
 * the app's Room database and preferences against StubServer. open starts the stub, marks the
 * network online, builds the services and starts the outbox. close drops the database singleton,
 * deletes its file and clears preferences and cookies, so the next test starts empty. Helpers play
 * a second device with raw HTTP calls to the stub. openServerWorkspace brings a registered
 * account's group to the point where server sync may run.
 */
package com.example.govori.network

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.example.govori.StubServer
import com.example.govori.data.AppDatabase
import com.example.govori.data.demo.DemoWorkspaceSeeder
import com.example.govori.data.repository.CardsRepositoryImpl
import com.example.govori.data.repository.WorkspaceGroupsRepository
import com.example.govori.data.repository.WorkspaceSwitchResult
import com.example.govori.domain.model.Card
import com.example.govori.domain.usecase.MigrateLocalGroupToServerUseCase
import com.example.govori.domain.usecase.MigrationOutcome
import com.example.govori.domain.usecase.MigrationRefusal
import com.example.govori.domain.usecase.PromoteLocalVirtualInterlocutorUseCase
import com.example.govori.messenger.OutboxDispatcherConversationOutbox
import com.example.govori.outbox.OutboxDispatcher
import com.example.govori.sync.StartupSyncPolicy
import com.example.govori.utils.PrefsManager
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The network jobs against the replacement server (stubs/), through the app's own clients built as
 * di/UtilsModule and di/RepositoryModule build them, on the app's Room database and preferences.
 */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var db: AppDatabase
    private lateinit var prefs: PrefsManager
    private lateinit var sync: SyncService
    private lateinit var outbox: OutboxDispatcher
    private lateinit var groups: WorkspaceGroupsRepository
    /**
     * A random 12-character prefix gives each test a new account on the stub server.
     */
    private val email = "u${UUID.randomUUID().toString().take(12)}@test.example"
    private val password = "secret-1"

    @Before
    fun open() {
        StubServer.start()
        // The device is online: Robolectric's default mobile network lacks the internet capability.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network is given the internet capability, so the app's clients treat the
        // device as online.
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        db = AppDatabase.getDatabase(app)
        prefs = PrefsManager(app)
        sync = newSyncService()
        // Started here, before any test step queues a change.
        outbox = OutboxDispatcher(
            app, db.outboxDao(), db.cardDao(), db.categoryDao(), db.communicatorHistoryDao(),
            db.billingUsageEventDao(), db.setDao(), sync, prefs,
        ).also { it.start() }
        groups = WorkspaceGroupsRepository(
            db.groupDao(), db.cardDao(), db.categoryDao(), db.setDao(), db.communicatorHistoryDao(),
            db.outboxDao(), db.messengerDao(), prefs,
            DemoWorkspaceSeeder(
                app, db, db.cardDao(), db.categoryDao(), db.setDao(), db.communicatorHistoryDao(),
                db.messengerDao(), prefs,
            ),
        )
    }

    @After
    fun close() {
        db.close()
        // Clearing the private singleton makes the next getDatabase open a new database instead of
        // returning the closed one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        app.deleteDatabase("app_database")
        prefs.clearAll()
        // Cookies live in their own preferences file, cleared apart from PrefsManager.
        app.getSharedPreferences("cookies", 0).edit().clear().commit()
    }

    /** A SyncService as UtilsModule builds it; a second one stands for the app started again. */
    private fun newSyncService() = SyncService(
        app, db.cardDao(), db.categoryDao(), db.setDao(), db.communicatorHistoryDao(),
        prefs, db.groupDao(), db.billingUsageEventDao(), db.outboxDao(), db.messengerDao(),
    )

    /**
     * A new repository on each call, over the shared sync service and outbox.
     */
    private fun cards() = CardsRepositoryImpl(db.cardDao(), db.setDao(), prefs, sync, outbox)

    /**
     * Called like a function, with a local group id, and returns a MigrationOutcome.
     */
    private fun migration() = MigrateLocalGroupToServerUseCase(
        sync, groups,
        PromoteLocalVirtualInterlocutorUseCase(sync, db.messengerDao(), db.communicatorHistoryDao(), OutboxDispatcherConversationOutbox(outbox)),
        prefs,
    )

    /** StartupSyncPolicy's gate as MainActivity and the outbox read it from the preferences. */
    private fun canRunServerSync() = StartupSyncPolicy.canRunServerWorkspaceSync(
        isLoggedIn = prefs.isLoggedIn(),
        workspaceMode = prefs.workspaceSyncMode,
        currentUserId = prefs.userId,
        currentGroupId = prefs.groupId,
        selectedWorkspaceUserId = prefs.serverWorkspaceUserId,
        selectedWorkspaceGroupId = prefs.serverWorkspaceGroupId,
        planActiveUntilSeconds = prefs.getActiveServerWorkspacePlanUntilSeconds(),
    )

    /**
     * Registers, gets a plan for the account's group from the test's own call, and opens that group
     * as the app does after sign-in: switch to it, then the full download.
     */
    private suspend fun openServerWorkspace(): Int {
        // Makes sure a local default group exists first, as it does after app start.
        groups.ensureDefaultGroup("Моя группа")
        // The new user's group_id is taken as non-null; !! throws if registration returns none.
        val groupId = sync.register(email, password, password, false).getOrThrow().group_id!!
        StubServer.grantPlan(groupId)
        sync.refreshServerWorkspaces().getOrThrow()
        // A server group with no local copy yet must be downloaded before it can be used.
        assertEquals(WorkspaceSwitchResult.SERVER_NEEDS_DOWNLOAD, groups.switchTo(groupId))
        sync.syncDataFromServer().getOrThrow()
        // After the download the sync gate must be open, or the caller's server steps would not
        // run.
        assertTrue(canRunServerSync())
        return groupId
    }

    /** The same account signed in on another device, by plain HTTP; gives its session cookie. */
    private fun otherDevice(): String =
        StubServer.call("POST", "/api/v3/auth/login", JSONObject().put("username", email).put("password", password))
            .second.getString("__cookie")

    /**
     * The push body another client sends; its client_id differs from the app's.
     */
    private fun pushFrom(cookie: String, groupId: Int, changes: JSONObject): JSONObject {
        val body = JSONObject().put("group_id", groupId).put("client_id", "other-device").put("changes", changes)
        return StubServer.call("POST", "/api/v3/sync/push", body, cookie).second
    }

    /**
     * Finds a card by server id in the full sync data, or returns null if it is absent.
     */
    private fun serverCard(cookie: String, groupId: Int, id: Int): JSONObject? {
        val cards = StubServer.call("GET", "/api/v3/sync/data?group_id=$groupId", cookie = cookie).second
            .getJSONObject("data").getJSONArray("cards")
        return (0 until cards.length()).map { cards.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }
    }

    /**
     * Builds {cards: [{operation, id, ...fields}]}; for example cardChange("delete", 7) gives one
     * delete of card 7.
     */
    private fun cardChange(operation: String, id: Int, vararg fields: Pair<String, Any>) =
        JSONObject().put("cards", JSONArray().put(JSONObject().put("operation", operation).put("id", id).apply {
            fields.forEach { (k, v) -> put(k, v) }
        }))

    /**
     * Polls every 200 ms for up to 15 seconds until the group's outbox is empty.
     */
    private suspend fun awaitOutboxEmpty(groupId: Int) {
        val deadline = System.currentTimeMillis() + 15_000
        while (db.outboxDao().countAll(groupId) > 0) {
            check(System.currentTimeMillis() < deadline) { "outbox not drained" }
            delay(200)
        }
    }

    @Test
    fun startOpensAGuestSessionThenReportsTheDeviceRoster() = runBlocking {
        val localGroup = groups.ensureDefaultGroup("Моя группа")
        val guestId = sync.ensureGuestSession().getOrThrow()

        assertEquals(guestId, prefs.guestUserId)
        assertNotNull(sync.sessionCookieHeader())
        // The roster reports one local group, and the reply maps it to a server group that is also
        // stored in the groups table.
        val mapping = sync.reportDeviceRoster().getOrThrow().single()
        assertEquals(localGroup, mapping.local_id)
        assertEquals(mapping.group_id, db.groupDao().getServerGroupId(localGroup))
        // A second start keeps the same guest and the same server group.
        assertEquals(guestId, sync.ensureGuestSession().getOrThrow())
        assertEquals(mapping, sync.reportDeviceRoster().getOrThrow().single())
    }

    @Test
    fun registerAndSignInKeepTheSessionCookie() = runBlocking {
        val user = sync.register(email, password, password, false).getOrThrow()
        assertTrue(prefs.isLoggedIn())
        assertEquals(user.group_id, sync.refreshServerWorkspaces().getOrThrow().single().groupId)

        // After a restart the cookie comes back from the jar and still opens the session.
        val restarted = newSyncService()
        // A new SyncService takes the cookie from the jar, the way the app does after a restart.
        assertTrue(restarted.getUserStats().isSuccess)
        // After logout the session is ended for the old instance as well as for new ones.
        restarted.logout().getOrThrow()
        assertTrue(sync.getUserStats().isFailure)
        assertTrue(newSyncService().getUserStats().isFailure)

        // A wrong password fails with the server's message, not with an exception of its own.
        assertEquals("Неверный e-mail или пароль", sync.login(email, "wrong").exceptionOrNull()?.message)
        assertEquals(user.id, sync.login(email, password).getOrThrow().id)
        assertTrue(newSyncService().getUserStats().isSuccess)
    }

    @Test
    fun aCardEditReachesTheServerDirectlyOrThroughTheOutboxWhileItIsDown() = runBlocking {
        val groupId = openServerWorkspace()
        val cards = cards()
        // Online, the save goes straight to the server: backendId is set and nothing is queued.
        val id = cards.saveCard(Card(name = "Сок")).toInt()
        val backendId = db.cardDao().getCardById(id)!!.backendId!!
        val other = otherDevice()
        assertEquals("Сок", serverCard(other, groupId, backendId)!!.getString("name"))
        assertEquals(0, db.outboxDao().countAll(groupId))

        // The stub refuses requests for 2000 ms.
        StubServer.call("POST", "/__test__/outage", JSONObject().put("ms", 2000))
        cards.updateCard(cards.getCardById(id)!!.copy(name = "Сок яблочный"))
        val offline = cards.saveCard(Card(name = "Кисель")).toInt()
        // Both the update and the new card are queued, giving 2 outbox entries.
        assertEquals(2, db.outboxDao().countAll(groupId))
        StubServer.awaitUp()
        // Once the stub is back, the running outbox drains the queue by itself.
        awaitOutboxEmpty(groupId)
        assertEquals("Сок яблочный", serverCard(other, groupId, backendId)!!.getString("name"))
        val created = db.cardDao().getCardById(offline)!!.backendId!!
        assertEquals("Кисель", serverCard(other, groupId, created)!!.getString("name"))
    }

    @Test
    fun aPullAppliesWhatAnotherDevicePushed() = runBlocking {
        val groupId = openServerWorkspace()
        val other = otherDevice()
        val created = pushFrom(other, groupId, JSONObject().put("cards", JSONArray().put(
            JSONObject().put("operation", "create").put("local_id", 1).put("name", "Чай"),
        )))
        // The server returns the new id under created_ids.cards, keyed by the local_id that was
        // sent, here 1.
        val backendId = created.getJSONObject("created_ids").getJSONObject("cards").getInt("1")

        sync.syncIncrementalFromServer().getOrThrow()
        assertEquals("Чай", db.cardDao().getByBackendId(groupId, backendId)!!.name)

        // An update based on version 1; after the pull the local copy is at version 2.
        pushFrom(other, groupId, cardChange("update", backendId, "name" to "Чай с мёдом", "sync_version" to 1))
        sync.syncIncrementalFromServer().getOrThrow()
        val local = db.cardDao().getByBackendId(groupId, backendId)!!
        assertEquals("Чай с мёдом" to 2, local.name to local.syncVersion)
    }

    @Test
    fun versionConflictsAreSettledAsTheResolversDecide() = runBlocking {
        val groupId = openServerWorkspace()
        val cards = cards()
        val id = cards.saveCard(Card(name = "Мяч")).toInt()
        val backendId = db.cardDao().getCardById(id)!!.backendId!!
        val other = otherDevice()

        // The other device edited first: the stale push is rebased onto the server's version.
        pushFrom(other, groupId, cardChange("update", backendId, "name" to "Мячик", "sync_version" to 1))
        cards.updateCard(cards.getCardById(id)!!.copy(name = "Большой мяч"))
        assertEquals(0, db.outboxDao().countAll(groupId))
        assertEquals("Большой мяч", serverCard(other, groupId, backendId)!!.getString("name"))
        assertEquals(2, db.cardDao().getCardById(id)!!.syncVersion)

        // Gone for good on the server: deleting here is already done, restoring makes it again.
        pushFrom(other, groupId, cardChange("delete", backendId))
        pushFrom(other, groupId, cardChange("hard_delete", backendId))
        cards.deleteCard(id)
        cards.restoreCard(id)
        assertEquals(0, db.outboxDao().countAll(groupId))
        val again = db.cardDao().getCardById(id)!!.backendId!!
        assertEquals("Большой мяч", serverCard(other, groupId, again)!!.getString("name"))
    }

    @Test
    fun phraseGenerationSpendsTokensAndFallsBackWhenTheyRunOut() = runBlocking {
        groups.ensureDefaultGroup("Моя группа")
        sync.ensureGuestSession().getOrThrow()
        val words = listOf("мама", "вода")

        val first = sync.generateSentence(words).getOrThrow()
        assertEquals("Мама вода." to false, first.effectiveText to first.isFallbackResponse)
        // One generated sentence costs one token. After the first, 19 are left, the next 19 calls
        // succeed, and the 21st falls back to the plain words in lower case.
        assertEquals(19, sync.getCachedActiveBillingStatus()!!.token_balance)
        repeat(19) { assertFalse(sync.generateSentence(words).getOrThrow().isFallbackResponse) }

        val spent = sync.generateSentence(words).getOrThrow()
        assertEquals("мама вода" to true, spent.effectiveText to spent.isFallbackResponse)
        assertEquals(0, sync.getCachedActiveBillingStatus()!!.token_balance)
    }

    @Test
    fun withoutAPlanServerSyncAndMigrationAreRefusedAndWithOneTheyRun() = runBlocking {
        // Started as a guest, then registered: the account takes over the guest's server group.
        val local = groups.ensureDefaultGroup("Моя группа")
        sync.ensureGuestSession().getOrThrow()
        val serverGroup = sync.reportDeviceRoster().getOrThrow().single().group_id
        sync.register(email, password, password, false).getOrThrow()
        // Registering keeps the guest's server group.
        assertEquals(serverGroup, sync.reportDeviceRoster().getOrThrow().single().group_id)
        val id = cards().saveCard(Card(name = "Сок")).toInt()

        // Without a plan, migration is refused and the gate stays closed. A flush does not try the
        // queued card, so its attempts stay 0.
        assertEquals(MigrationOutcome.Refused(MigrationRefusal.NO_ACTIVE_PLAN), migration()(local))
        assertFalse(canRunServerSync())
        outbox.flushNow()
        assertEquals(0, db.outboxDao().getOldest(local)!!.attempts)

        StubServer.grantPlan(serverGroup)
        // With a plan the local group migrates into the server group, which becomes active, and
        // the flush sends the queued card.
        assertEquals(MigrationOutcome.Migrated(serverGroup), migration()(local))
        assertTrue(canRunServerSync())
        assertEquals(serverGroup, prefs.activeGroupId)
        outbox.flushNow()
        assertEquals(0, db.outboxDao().countAll(serverGroup))
        val backendId = db.cardDao().getCardById(id)!!.backendId!!
        assertEquals("Сок", serverCard(otherDevice(), serverGroup, backendId)!!.getString("name"))
    }

    @Test
    fun aSessionTheServerEndedBlocksSyncUntilSignedInAgain() = runBlocking {
        val groupId = openServerWorkspace()
        // The server ends the session without the app taking part.
        StubServer.call("POST", "/api/v3/auth/logout", JSONObject(), sync.sessionCookieHeader())

        // The pull fails with the auth-block exception and sets the stored block. Flushing then
        // leaves the new card untried, with attempts at 0.
        assertTrue(sync.syncIncrementalFromServer().exceptionOrNull() is ServerSyncAuthBlockedException)
        assertTrue(prefs.isServerSyncAuthBlocked())
        val id = cards().saveCard(Card(name = "Сок")).toInt()
        outbox.flushNow()
        assertEquals(0, db.outboxDao().getOldest(groupId)!!.attempts)

        // Signing in lifts the block; the workspace opens again from its snapshot and the queue drains.
        sync.login(email, password).getOrThrow()
        assertFalse(prefs.isServerSyncAuthBlocked())
        // SERVER_CACHED means the group opens from its stored copy without a new download.
        assertEquals(WorkspaceSwitchResult.SERVER_CACHED, groups.switchTo(groupId))
        outbox.flushNow()
        assertEquals(0, db.outboxDao().countAll(groupId))
        assertNotNull(db.cardDao().getCardById(id)!!.backendId)
        // After sign-in, flush and reopen, pulling works again.
        assertTrue(sync.syncIncrementalFromServer().isSuccess)
    }
}
