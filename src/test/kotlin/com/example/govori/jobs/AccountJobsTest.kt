/*
 * Drives account features end to end from MainActivity under Robolectric against StubServer. The
 * tests cover registering, signing out and signing into an account whose server workspace replaces
 * the local one; creating, renaming, activating and deleting a local group; migrating a local
 * group, refused until a plan is granted; and the billing screen's plan, tokens, web page and
 * ledger. Each test first shapes server state through direct StubServer calls, then clicks Compose
 * nodes by test tag and checks the outcome in PrefsManager, Room and the server's own answers.
 * Waiting, navigation, sign-in and per-test reset come from AccountSyncSteps.
 */
package com.example.govori.jobs

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.govori.MainActivity
import com.example.govori.StubServer
import com.example.govori.sync.WorkspaceSyncMode
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** J18 account, J19 groups, J20 billing: from MainActivity through the admin menu, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountJobsTest : AccountSyncSteps() {

    @Test
    fun registerSignOutAndSignInAdoptingTheAccountsServerWorkspace() {
        // A second account is made straight on the server, given a plan, and sent a card pushed as
        // if from another device, so its workspace holds data this device has never seen.
        val otherEmail = newEmail()
        val (cookie, serverGroup) = otherDeviceAccount(otherEmail)
        StubServer.grantPlan(serverGroup)
        pushFrom(cookie, serverGroup, newCard("Компот"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            awaitServerLink()
            openFromAdminMenu("accountMenuItem")
            val email = newEmail()
            // register = true also fills the confirm-password field, which only the registration
            // form has.
            signIn(email, register = true)
            waitForTag("accountUsername")
            compose.onNodeWithTag("accountUsername").assertTextEquals(email)
            // prefs builds a new PrefsManager on every read, so this reflects the stored login
            // state, not a cached value.
            assertTrue(prefs.isLoggedIn())

            compose.onNodeWithTag("accountLogoutButton").performClick()
            waitForTag("accountLoginButton")
            assertFalse(prefs.isLoggedIn())

            // On this device only the untouched demo group was there: it is dropped, and the account's workspace downloaded.
            signIn(otherEmail, register = false)
            // Adoption is visible when the active group id becomes the server group's id returned
            // at registration.
            waitUntil { prefs.activeGroupId == serverGroup }
            // The sign-in screen closes itself once the whole adoption is done, back on the account screen.
            waitForTag("accountUsername")
            // Two back presses leave the account screen and then admin, returning to the board
            // where the pushed card's name can show.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); it.onBackPressedDispatcher.onBackPressed() }
            waitForText("Компот")
            // Only the server group is left, so the demo group was dropped rather than kept next
            // to the adopted one.
            assertEquals(listOf(serverGroup), runBlocking { db.groupDao().getGroupsWithCounts() }.map { it.id })
        }
    }

    /**
     * Reads all groups from Room on the test thread; the waits below call it on every poll, so
     * each check sees fresh rows.
     */
    private fun groups() = runBlocking { db.groupDao().getGroupsWithCounts() }

    // Width over 320dp freezes a text field in a dialog under Robolectric (robolectric#8460).
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun createRenameSwitchToAndDeleteALocalGroup() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val demo = prefs.activeGroupId
            // The id of the demo group is kept above as the group that deleting the new one must
            // fall back to.
            openFromAdminMenu("groupsMenuItem")
            compose.onNodeWithTag("groupsCreateButton").performClick()
            compose.onNodeWithTag("groupsCreateNameInput").performTextReplacement("Класс")
            compose.onNodeWithTag("groupsCreateConfirm").performClick()
            // Creation reaches Room asynchronously, so the test polls for the row; single then
            // fails if the name matched more than one group.
            waitUntil { groups().any { it.name == "Класс" } }
            val id = groups().single { it.name == "Класс" }.id

            // List items are tagged with the group's database id, so the new group's row is found
            // exactly.
            waitForTag("groupsListItem_$id")
            compose.onNodeWithTag("groupsListItem_$id").performClick()
            waitForTag("groupRenameButton")
            compose.onNodeWithTag("groupRenameButton").performClick()
            compose.onNodeWithTag("groupRenameInput").performTextReplacement("Класс 2Б")
            compose.onNodeWithTag("groupRenameConfirm").performClick()
            // The rename is checked in Room first, then on screen, since the UI updates only after
            // the write lands.
            waitUntil { groups().single { it.id == id }.name == "Класс 2Б" }
            waitForText("Класс 2Б")
            compose.onNodeWithTag("groupName").assertTextEquals("Класс 2Б")

            // Activating opens the new, empty group on the board.
            compose.onNodeWithTag("groupActivateButton").performClick()
            // Activation returns to the groups screen, and the stored active group id is now the
            // new group.
            waitForTag("groupsScreen")
            assertEquals(id, prefs.activeGroupId)
            // Two back presses leave the groups screen and admin for the board.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); it.onBackPressedDispatcher.onBackPressed() }
            waitForTag("communicatorMenuButton")
            // The board keeps the last group's categories until the new group's query has answered.
            waitUntil { compose.onAllNodes(hasText("Еда")).fetchSemanticsNodes().isEmpty() }

            // Deleting the active group opens the one left.
            openFromAdminMenu("groupsMenuItem")
            waitForTag("groupsListItem_$id")
            compose.onNodeWithTag("groupsListItem_$id").performClick()
            waitForTag("groupDeleteButton")
            compose.onNodeWithTag("groupDeleteButton").performClick()
            compose.onNodeWithTag("groupDeleteConfirm").performClick()
            // Both conditions sit in one poll: the row is gone and the active group fell back to
            // the demo id read at the start.
            waitUntil { groups().none { it.id == id } && prefs.activeGroupId == demo }
        }
    }

    @Test
    fun migratingALocalGroupIsRefusedWithoutAPlanAndMovesItToTheServerWithOne() {
        val email = newEmail()
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitServerLink()
            val local = prefs.activeGroupId
            openFromAdminMenu("accountMenuItem")
            signIn(email, register = true)
            // The migrate button appears only once sign-in has finished on the account screen.
            waitForTag("accountMigrateButton")
            // performScrollTo brings the button into view first, since the account screen may
            // place it below the visible area.
            compose.onNodeWithTag("accountMigrateButton").performScrollTo().performClick()
            waitForText("Перенос доступен по тарифу Про: подключите его на странице группы")
            // The refusal leaves the active group unchanged.
            assertEquals(local, prefs.activeGroupId)
            // Signing in reported the device's groups again: the group's server mirror passed from the guest to the account.
            val serverGroup = runBlocking { db.groupDao().getServerGroupId(local) }!!
            // Logging in directly on the server with the same credentials gives the test its own
            // session cookie, which StubServer returns in the "__cookie" field.
            val cookie = StubServer.call("POST", "/api/v3/auth/login", JSONObject().put("username", email).put("password", password))
                .second.getString("__cookie")
            // Polls until the server answers 200 for this group's billing under the account's
            // cookie, so the group has passed to the account before the plan is granted.
            waitUntil { StubServer.call("GET", "/api/v3/groups/$serverGroup/billing", cookie = cookie).first == 200 }
            StubServer.grantPlan(serverGroup)
            // The matcher needs both the tag and an enabled state, so a disabled button does not
            // end the wait.
            waitUntil { compose.onAllNodes(hasTestTag("accountMigrateButton") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("accountMigrateButton").performScrollTo().performClick()
            // Migration is complete only when the active id is the server group and the sync mode
            // has switched to SERVER.
            waitUntil { prefs.activeGroupId == serverGroup && prefs.workspaceSyncMode == WorkspaceSyncMode.SERVER }
            // The server's sync data for the group must now contain the local demo card "Яблоко",
            // showing the cards were uploaded.
            val cards = StubServer.call("GET", "/api/v3/sync/data?group_id=$serverGroup", cookie = cookie).second
                .getJSONObject("data").getJSONArray("cards")
            assertTrue((0 until cards.length()).any { cards.getJSONObject(it).getString("name") == "Яблоко" })
        }
    }

    @Test
    fun billingShowsThePlanAndTokensTheLedgerAndOpensTheBillingPage() {
        val email = newEmail()
        // Only the group id is needed here; the session cookie is discarded.
        val (_, group) = otherDeviceAccount(email)
        StubServer.grantPlan(group)
        // A test-only StubServer endpoint adds 5 tokens to the group's wallet on top of the trial
        // amount.
        StubServer.call("POST", "/__test__/grant-tokens", JSONObject().put("group_id", group).put("tokens", 5))
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitServerLink()
            openFromAdminMenu("accountMenuItem")
            signIn(email, register = false)
            waitUntil { prefs.activeGroupId == group }
            // The account screen shows the adopted group's plan and wallet (trial 20 + 5).
            waitForText("Токены аккаунта: 25")
            // Matched as a substring because the plan name follows the label.
            waitUntil { compose.onAllNodes(hasText("Тариф: ", substring = true)).fetchSemanticsNodes().isNotEmpty() }

            compose.onNodeWithTag("accountBillingWebButton").performScrollTo().performClick()
            waitForText("Открыта страница оплаты на сайте")
            // nextStartedActivity removes and returns the intent Robolectric recorded; its data
            // must be the billing URL on the local stub server for this group.
            assertEquals("http://127.0.0.1:8000/admin/groups/$group/billing", shadowOf(app).nextStartedActivity.dataString)

            // The ledger lists this device's own token spending: none yet.
            compose.onNodeWithTag("accountBillingLedgerButton").performScrollTo().performClick()
            waitForText("Операций пока нет")
        }
    }
}
