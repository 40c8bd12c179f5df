/*
 * Builds the group screen for one navigation entry. invoke reads the groupId argument and collects
 * workspace, sync, migration and group-count flows from MainViewModel. From these it derives
 * activation and billing state, then passes everything to GroupScreen along with callbacks. Each
 * callback launches a helper on the view model's lifecycleScope, and the helpers share per-group
 * mutable flags with the composable. startingGroup links activation and deletion to the effect
 * that pops the back stack, while registeringGroup and loadingBilling reach GroupScreen as busy
 * flags.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.data.GroupIds
import com.example.govori.network.UserBillingStatusResponse
import com.example.govori.sync.StartupSyncPolicy
import com.example.govori.ui.screens.AccountStats
import com.example.govori.ui.screens.GroupScreen
import com.example.govori.ui.screens.groupActivationAction
import com.example.govori.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/** Экран группы с активацией, регистрацией и запуском синхронизации. */
class GroupDestinationContent(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // getInt yields a non-null Int, so this returns only when the entry has no arguments
        // bundle, and then nothing is rendered.
        val groupId = backStackEntry.arguments?.getInt("groupId") ?: return
        // 0 означает, что аргумент не задан
        val gid = if (groupId == 0) -1 else groupId
        // For example, a groupId of 0 becomes gid -1 before GroupIds.isLocal and every later
        // lookup see it.
        val isLocalGroup = GroupIds.isLocal(gid)
        val context = LocalContext.current
        val activeWorkspace by mainViewModel.prefs.activeWorkspaceFlow.collectAsStateWithLifecycle()
        val isActive = activeWorkspace.isActive(gid)
        val syncProgress by mainViewModel.syncProgress.collectAsStateWithLifecycle()
        val migrationProgress by mainViewModel.migrationProgress.collectAsStateWithLifecycle()
        // Keyed on gid, so opening a different group starts with a fresh false flag.
        val startingGroup = remember(gid) { mutableStateOf(false) }

        // Restarts whenever startingGroup flips; once an activation or a deletion has finished,
        // the screen is left.
        LaunchedEffect(startingGroup.value) {
            popBackStackIfActivated(navController, startingGroup)
        }

        val groupsWithCounts by mainViewModel.workspaceGroups.observeGroupsWithCounts()
            .collectAsStateWithLifecycle(initialValue = emptyList())
        // This stays null until the flow emits, because the initial value is an empty list, and it
        // also stays null when no group has this id.
        val groupMeta = groupsWithCounts.find { it.id == gid }
        // A local group maps to its linked server id only when that id is positive, otherwise to
        // null, which skips the billing load; a server group uses gid directly.
        val backendGroupId = if (isLocalGroup) groupMeta?.serverGroupId?.takeIf { it > 0 } else gid

        // Seeded from the cache only for an active server group; because it is keyed on gid alone,
        // a later change in isActive does not reseed it.
        val billingStatus = remember(gid) {
            val cached = mainViewModel.syncService.getCachedActiveBillingStatus()
            mutableStateOf<UserBillingStatusResponse?>(if (isActive && !isLocalGroup) cached else null)
        }
        val groupWorkspace = mainViewModel.prefs.cachedServerWorkspaceFor(gid)
        // Elvis binds tighter than ||: local groups always count, and otherwise the cached
        // workspace's flag decides; with no cached workspace, the presence of group metadata
        // decides.
        val hasLocalSnapshot = isLocalGroup ||
            groupWorkspace?.hasLocalSnapshot ?: (groupMeta != null)
        val hasSubscription = groupWorkspace != null &&
            StartupSyncPolicy.hasActivePlan(groupWorkspace.subscribeUntil)
        val localSnapshotMediaFailures = mainViewModel.prefs.snapshotMediaFailures(gid)
        // Media failures are reduced to a boolean here, while the exact count still goes to
        // GroupScreen.
        val activationAction = groupActivationAction(
            isActive,
            isLocalGroup,
            hasLocalSnapshot,
            hasSubscription,
            localSnapshotMediaFailures > 0
        )
        val registeringGroup = remember(gid) { mutableStateOf(false) }
        val loadingBilling = remember(gid) { mutableStateOf(false) }

        // Restarts when backendGroupId changes, e.g. once groupMeta arrives and a local group's
        // server id becomes known.
        LaunchedEffect(gid, backendGroupId) {
            val bid = backendGroupId ?: return@LaunchedEffect
            loadGroupBilling(bid, mainViewModel, loadingBilling, billingStatus)
        }

        // The logged-in flag is passed to GroupScreen as isLoggedIn.
        val biometric = mainViewModel.prefs.isLoggedIn()
        val groupName = groupMeta?.name
        val hasGroupMeta = groupMeta != null
        val localStats = groupMeta?.let { AccountStats(it.cardsCount, it.categoriesCount, it.setsCount) }
        val groupProgress = syncProgress.forGroup(gid)
        val currentMigrationProgress = migrationProgress
        // Callbacks are remembered so GroupScreen receives the same lambdas across recompositions,
        // and each is rebuilt only when its keys change.
        val onActivate: () -> Unit = remember(mainViewModel, gid, context) {
            { mainViewModel.lifecycleScope.launch { switchToWorkspace(mainViewModel, gid, context, startingGroup) } }
        }
        val onOpenGroupBilling: () -> Unit = remember(mainViewModel, isLocalGroup, gid, context) {
            { mainViewModel.lifecycleScope.launch { openGroupBilling(isLocalGroup, gid, mainViewModel, context) } }
        }
        val onRegister: () -> Unit = remember(navController) { { navController.navigate(Route.Auth.register()) } }
        val onRegisterGroup: () -> Unit = remember(
            mainViewModel, gid, context, navController
        ) {
            {
                // Guards against double taps: the flag is set before launching and only
                // migrateGroup clears it.
                if (!registeringGroup.value) {
                    registeringGroup.value = true
                    mainViewModel.lifecycleScope.launch {
                        migrateGroup(mainViewModel, gid, context, navController, registeringGroup)
                    }
                }
            }
        }
        val onBillingLedger: () -> Unit = remember(navController) {
            { navController.navigate(Route.BillingLedger.path) }
        }
        val onRename: (String) -> Unit = remember(mainViewModel, gid) {
            { name: String -> mainViewModel.lifecycleScope.launch { renameGroup(mainViewModel, gid, name) } }
        }
        // deleteGroupAndNotify receives the same startingGroup flag as switchToWorkspace, which
        // connects deletion to the pop effect above.
        val onDeleteGroup: () -> Unit = remember(
            mainViewModel, context, isLocalGroup, gid
        ) {
            {
                mainViewModel.lifecycleScope.launch {
                    deleteGroupAndNotify(context, isLocalGroup, mainViewModel, gid, startingGroup)
                }
            }
        }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // The flags are passed unwrapped via .value, so changing any of them recomposes this
        // function and refreshes the screen.
        GroupScreen(
            groupId = gid,
            isLocalGroup = isLocalGroup,
            billingStatus = billingStatus.value,
            isActive = isActive,
            activationAction = activationAction,
            billingLoading = loadingBilling.value,
            isLoggedIn = biometric,
            groupName = groupName,
            hasGroupMeta = hasGroupMeta,
            localStats = localStats,
            groupSyncProgress = groupProgress,
            localSnapshotMediaFailures = localSnapshotMediaFailures,
            registeringGroup = registeringGroup.value,
            migrationProgress = currentMigrationProgress,
            onActivate = onActivate,
            onOpenGroupBilling = onOpenGroupBilling,
            onRegister = onRegister,
            onRegisterGroup = onRegisterGroup,
            onOpenBillingLedger = onBillingLedger,
            onRenameGroup = onRename,
            onDeleteGroup = onDeleteGroup,
            onBack = onBack
        )
    }
}
