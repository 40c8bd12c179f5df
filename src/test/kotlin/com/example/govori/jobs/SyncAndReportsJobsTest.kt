/*
 * Drives MainActivity under Robolectric at a fixed screen size through three end-to-end flows
 * against StubServer: two-way card sync, crash report capture and sending, and analytics
 * reporting. Each test launches one or more ActivityScenarios in sequence, and each scenario is
 * closed before the next starts. Whatever a later launch sees must therefore come from the
 * database, prefs, the server or CrashReporter's pending store. Helpers inherited from
 * AccountSyncSteps supply the account, the waits and the database. The local helpers read card
 * names from the local database and from the server's sync data, and poll the pending crash-report
 * count.
 */
package com.example.govori.jobs

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.example.govori.MainActivity
import com.example.govori.StubServer
import com.example.govori.services.Analytics
import com.example.govori.services.CrashDrill
import com.example.govori.services.CrashDrills
import com.example.govori.services.CrashReporter
import com.example.govori.sync.WorkspaceSyncMode
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** J21 sync, J24 crash reports, J25 analytics: from MainActivity, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SyncAndReportsJobsTest : AccountSyncSteps() {

    /**
     * Reads the group's cards from the local database, blocking the test thread, and keeps only
     * their names so tests can check membership.
     */
    private fun cardNames(group: Int) = runBlocking { db.cardDao().getAllCardsList(group) }.map { it.name }

    @Test
    fun aLocalCardIsPushedAndTheNextStartPullsWhatAnotherDevicePushed() {
        val email = newEmail()
        // The returned cookie and group id are kept so the test can later query and push to the
        // stub server directly, outside the app.
        val (cookie, group) = otherDeviceAccount(email)
        StubServer.grantPlan(group)
        // The first launch only signs in and waits for server mode; closing the scenario makes the
        // next launch a fresh start.
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitServerLink()
            openFromAdminMenu("accountMenuItem")
            signIn(email, register = false)
            // The full download of the adopted workspace switches it to server sync.
            waitUntil { prefs.workspaceSyncMode == WorkspaceSyncMode.SERVER }
        }
        // The second launch creates a card through the form, then polls the server rather than the
        // local database, so the push itself is what gets checked.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForTag("communicatorMenuButton")
            compose.onNodeWithTag("communicatorMenuButton").performClick()
            compose.onNodeWithTag("addCardButton").performClick()
            compose.onNodeWithTag("addCardMenuItem").performClick()
            compose.onNodeWithTag("cardNameField").performTextInput("Морс")
            compose.onNodeWithTag("saveCardButton").performClick()
            waitUntil { "Морс" in serverCardNames(cookie, group) }
        }
        // Pushed while no activity is running, so only the third start's pull can bring this card
        // into the device.
        pushFrom(cookie, group, newCard("Кисель"))
        ActivityScenario.launch(MainActivity::class.java).use {
            // Checked in the local database: the card can appear there only if this launch pulled
            // from the server.
            waitUntil { "Кисель" in cardNames(group) }
        }
    }

    private fun serverCardNames(cookie: String, group: Int): List<String> {
        // Fetches the group's sync data with the cookie. The second item of the returned pair is
        // the JSON body, whose data.cards array is flattened to names; a missing key throws a JSON
        // exception.
        val cards = StubServer.call("GET", "/api/v3/sync/data?group_id=$group", cookie = cookie).second.getJSONObject("data").getJSONArray("cards")
        return (0 until cards.length()).map { cards.getJSONObject(it).getString("name") }
    }

    private fun awaitPending(count: Int) {
        // Polls every 20 ms, up to 500 times (about 10 seconds), until exactly count reports are
        // pending. Once the budget runs out, check throws with the last seen count, so more
        // reports than count also ends in a timeout.
        var left = 500
        while (CrashReporter.pending(app).size != count) {
            check(left-- > 0) { "crash reports pending: ${CrashReporter.pending(app).size}, not $count" }
            Thread.sleep(20)
        }
    }

    @Test
    fun aCrashIsSavedThenSentAtTheNextStartAndFromTheAccountScreen() {
        // Fired before any activity starts, so the report can only be stored, not sent; the first
        // wait confirms exactly one is stored.
        CrashDrills.fire(CrashDrill.BACKGROUND_THREAD)
        awaitPending(1)
        // The background-thread drill is recorded as a NullPointerException, and the report names
        // this app's package.
        assertTrue(CrashReporter.pending(app).single().second.exception_class == "java.lang.NullPointerException")
        assertEquals(app.packageName, CrashReporter.pending(app).single().second.package_name)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The store emptying right after launch is how the test observes the startup send.
            awaitPending(0)
            openFromAdminMenu("accountMenuItem")
            waitForText("Не отправлено: 0")
            // A second crash from the account screen must be stored before the send button is
            // pressed, so the manual send has exactly one report.
            compose.onNodeWithTag("accountCrashDrill_BACKGROUND_THREAD").performScrollTo().performClick()
            awaitPending(1)
            compose.onNodeWithTag("accountSendCrashReportsButton").performScrollTo().performClick()
            waitForText("Отправлено отчётов: 1. Сообщение о падении ушло в Telegram.")
            waitForText("Не отправлено: 0")
            awaitPending(0)
        }
    }

    @Test
    fun withoutAnAppMetricaKeyAnalyticsStayOffAndACardCreatedInTheFormIsReportedToAnInstalledSink() {
        // Synchronized because the sink may be called off the test thread while waitUntil reads
        // the list.
        val events = Collections.synchronizedList(mutableListOf<Pair<String, Map<String, String>>>())
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Еда")
            // The startup log line is the evidence that AppMetrica stayed off for lack of a key.
            assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "AppMetrica отключена: ключ не задан (prod)" })
            // Installed after launch, so only events from the form flow below are captured.
            Analytics.installSinkForTests { name, params -> events += name to params }
            try {
                compose.onNodeWithTag("communicatorMenuButton").performClick()
                compose.onNodeWithTag("addCardButton").performClick()
                compose.onNodeWithTag("addCardMenuItem").performClick()
                compose.onNodeWithTag("cardNameField").performTextInput("Морс")
                compose.onNodeWithTag("saveCardButton").performClick()
                // Pair equality means the event name and the whole params map must match, with
                // nothing beyond source set to form.
                waitUntil { ("card_created" to mapOf("source" to "form")) in events }
            } finally {
                // Removed in finally so a failed wait does not leave this sink capturing events
                // for later tests.
                Analytics.installSinkForTests(null)
            }
        }
    }
}
