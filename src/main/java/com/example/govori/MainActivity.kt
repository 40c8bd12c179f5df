/*
 * Hosts the app's Compose UI and keeps local data in step with a server workspace while the
 * activity is visible. onCreate first makes sure a default workspace group exists and sets up an
 * edge-to-edge window. It then builds the Compose tree, which wires the view models into
 * MainContent, runs one-time startup work and sends camera captures to the new-card form. Server
 * pulls start from four places: the startup policy, screen-on and unlock broadcasts, onStart, and
 * a SyncPollEngine loop. The last three are gated by shouldRunServerWorkspaceSync. The
 * isForeground flag, pollJob and the lastSyncTriggerAt throttle are shared between the lifecycle
 * callbacks, the receiver and the poller, and onStart/onStop start and stop polling and the
 * realtime foreground state as a pair.
 */
package com.example.govori

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.example.govori.di.AppContainer
import com.example.govori.network.SyncPollEngine
import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SelectedCardsViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.services.SelfUpdatePolicy
import com.example.govori.sync.StartupSyncAction
import com.example.govori.sync.StartupSyncPolicy
import com.example.govori.ui.theme.GovoriTheme
import com.example.govori.ui.theme.ThemeMode
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.ui.viewmodels.SetViewModel
import com.example.govori.utils.CameraManager
import com.example.govori.utils.PrefsManager
import com.example.govori.utils.rememberCameraPermissionHandler
import com.example.govori.viewmodel.MainViewModel
import com.example.govori.viewmodel.UpdateViewModel
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    /**
     * Activity-scoped instance used by code outside Compose: the lifecycle callbacks, the screen
     * receiver and the polling lambdas.
     */
    internal val activityMainViewModel: MainViewModel by viewModels()
    /**
     * Created in onCreate and released in onDestroy, so onDestroy relies on onCreate having
     * reached that assignment.
     */
    private lateinit var appContainer: AppContainer

    /**
     * Written true in startForegroundPolling and false in onStop, and read through the poll
     * engine's isForeground lambda; Volatile makes each write visible to a read on another thread.
     */
    @Volatile
    private var isForeground: Boolean = false

    /**
     * Holds the running poll loop between onStart and onStop, so a repeated start can see a live
     * job and onStop can cancel it.
     */
    private var pollJob: Job? = null

    private var screenReceiver: BroadcastReceiver? = null
    /**
     * Epoch millis of the last trigger that passed the throttle; starting at 0 means the first
     * trigger always passes, because now minus 0 is far above 3000.
     */
    private var lastSyncTriggerAt: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Blocks onCreate until the call returns, so the default group, named from a string
        // resource, exists before any Compose content is set.
        runBlocking {
            activityMainViewModel.workspaceGroups.ensureDefaultGroup(
                getString(R.string.workspace_default_group_name),
            )
        }

        appContainer = AppContainer(this)
        val cameraManager = CameraManager(this)

        // Lets content draw behind the system bars; updateSystemBarsVisibility later makes those
        // bars transparent when they are shown.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Display cutout modes exist only from API 28, so older devices keep the default cutout
        // handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            }
        }

        setContent {
            val context = LocalContext.current
            val navController = rememberNavController()
            // remember evaluates the policy once per composition, so the installer package is
            // looked up once rather than on every recomposition.
            val selfUpdate = remember {
                SelfUpdatePolicy.isEnabled("prod", SelfUpdatePolicy.installerPackageName(context))
            }

            // Returns the callback passed as onCameraClick; once permission is granted it starts a
            // capture whose bitmap later appears in cameraManager.capturedPhoto.
            val cameraPermissionHandler = rememberCameraPermissionHandler(
                context = context,
                onPermissionGranted = {
                    lifecycleScope.launch {
                        cameraManager.takePicture()
                    }
                }
            )

            val mainViewModel = hiltViewModel<MainViewModel>()
            val cardsViewModel = hiltViewModel<CardsViewModel>()
            val navigationViewModel = hiltViewModel<NavigationViewModel>()
            val cardFormViewModel = hiltViewModel<CardFormViewModel>()
            val selectedCardsViewModel = hiltViewModel<SelectedCardsViewModel>()
            val settingsViewModel = hiltViewModel<SettingsViewModel>()
            val updateViewModel = hiltViewModel<UpdateViewModel>()
            val categoryViewModel = hiltViewModel<CategoryViewModel>()
            val setViewModel = hiltViewModel<SetViewModel>()

            val themeMode by settingsViewModel.themeMode.collectAsStateWithLifecycle()
            // Any mode other than LIGHT or DARK follows the system dark setting.
            val darkTheme = when (themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                else -> isSystemInDarkTheme()
            }

            val showStatusBar by settingsViewModel.showStatusBar.collectAsStateWithLifecycle()
            val showNavigationBar by settingsViewModel.showNavigationBar.collectAsStateWithLifecycle()

            // Reruns whenever a bar toggle or the theme changes, since the theme decides whether
            // bar icons use the light appearance.
            LaunchedEffect(showStatusBar, showNavigationBar, darkTheme) {
                updateSystemBarsVisibility(showStatusBar, showNavigationBar, darkTheme)
            }

            val updateInfo by updateViewModel.updateInfo.collectAsStateWithLifecycle()
            val showUpdateDialog by updateViewModel.showUpdateDialog.collectAsStateWithLifecycle()
            val showNoUpdatesMessage by updateViewModel.showNoUpdatesMessage.collectAsStateWithLifecycle()
            val isDownloadingUpdate by updateViewModel.isDownloading.collectAsStateWithLifecycle()
            val downloadProgress by updateViewModel.downloadProgress.collectAsStateWithLifecycle()
            val downloadedBytes by updateViewModel.downloadedBytes.collectAsStateWithLifecycle()
            val totalBytes by updateViewModel.totalBytes.collectAsStateWithLifecycle()

            // rememberSaveable keeps this flag across rotation, so the startup sync below runs
            // once per saved instance, while the rest of the LaunchedEffect(Unit) body runs again
            // on each recreation.
            val didRunStartupSync = rememberSaveable { mutableStateOf(false) }
            LaunchedEffect(Unit) {
                if (selfUpdate) {
                    updateViewModel.checkForUpdates()
                }
                // Runs in lifecycleScope rather than the effect's scope. The steps run in order in
                // one coroutine: crash reports, then a guest session only when logged out, then
                // the device roster. Each failure is only logged and does not stop the next step.
                lifecycleScope.launch {
                    mainViewModel.syncService.flushCrashReports()
                        .onFailure { Log.d("MainActivity", "Crash reports not sent", it) }
                    if (!mainViewModel.prefs.isLoggedIn()) {
                        mainViewModel.syncService.ensureGuestSession()
                            .onFailure { Log.d("MainActivity", "Guest session unavailable", it) }
                    }
                    mainViewModel.syncService.reportDeviceRoster()
                        .onFailure { Log.d("MainActivity", "Device roster not reported", it) }
                }
                // The flag is set before the sync starts, so a second run of this effect in the
                // same saved instance skips it; isLoggedIn is passed as true because this branch
                // already checked it.
                if (!didRunStartupSync.value && mainViewModel.prefs.isLoggedIn()) {
                    didRunStartupSync.value = true
                    when (
                        StartupSyncPolicy.actionFor(
                            isLoggedIn = true,
                            workspaceMode = mainViewModel.prefs.workspaceSyncMode,
                            lastSyncTimestamp = mainViewModel.prefs.lastSyncTimestamp,
                            currentUserId = mainViewModel.prefs.userId,
                            currentGroupId = mainViewModel.prefs.groupId,
                            selectedWorkspaceUserId = mainViewModel.prefs.serverWorkspaceUserId,
                            selectedWorkspaceGroupId = mainViewModel.prefs.serverWorkspaceGroupId,
                            planActiveUntilSeconds = mainViewModel.prefs.getActiveServerWorkspacePlanUntilSeconds(),
                            isOnline = isOnline()
                        )
                    ) {
                        // Full download through the view model; both callbacks only log the
                        // outcome.
                        StartupSyncAction.FULL_DOWNLOAD -> {
                            mainViewModel.syncInBackground(
                                onComplete = {
                                Log.d("MainActivity", "Initial data sync completed")
                            },
                                onError = { error ->
                                Log.e("MainActivity", "Initial data sync failed: $error")
                            }
                        )
                        }
                        // The pull runs in lifecycleScope. A null syncService gives a null result,
                        // which takes the failure branch just like a failed Result, and a thrown
                        // exception is logged.
                        StartupSyncAction.INCREMENTAL_PULL -> {
                            lifecycleScope.launch {
                                try {
                                    val result = mainViewModel.syncService?.syncIncrementalFromServer()
                                    if (result?.isSuccess == true) {
                                        Log.d("MainActivity", "Initial incremental sync completed")
                                    } else {
                                        // Never run full-from-server on every rotation.
                                        Log.w(
                                            "MainActivity",
                                            "Incremental sync failed (no full fallback on rotation)",
                                        )
                                    }
                                } catch (e: Exception) {
                                    Log.e("MainActivity", "Incremental sync error", e)
                                }
                            }
                        }
                        // The policy chose no server sync, so only a log line is written.
                        StartupSyncAction.NONE ->
                            Log.d("MainActivity", "Startup server sync skipped until workspace is selected")
                    }
                }
            }

            // Keyed on the captured bitmap. When it is non-null, the effect clears the form,
            // stages the bitmap for cropping, opens "/cards/new" and then clears the photo.
            // Clearing it changes the key to null, and the restarted effect does nothing.
            LaunchedEffect(cameraManager.capturedPhoto) {
                cameraManager.capturedPhoto?.let { bitmap ->
                    cardFormViewModel.clearCardForm()
                    cardFormViewModel.setTempImageForCropping(bitmap)
                    navController.navigate("/cards/new")
                    cameraManager.clearCapturedPhoto()
                }
            }

            // Enabled only when a previous entry exists; at the start destination the back press
            // falls through to the default handling.
            BackHandler(enabled = navController.previousBackStackEntry != null) {
                navController.popBackStack()
            }

            GovoriTheme(darkTheme = darkTheme) {
                MainContent(
                    selfUpdate = selfUpdate,
                    updateViewModel = updateViewModel,
                    showUpdateDialog = showUpdateDialog,
                    updateInfo = updateInfo,
                    isDownloadingUpdate = isDownloadingUpdate,
                    downloadProgress = downloadProgress,
                    downloadedBytes = downloadedBytes,
                    totalBytes = totalBytes,
                    showNoUpdatesMessage = showNoUpdatesMessage,
                    showStatusBar = showStatusBar,
                    navController = navController,
                    mainViewModel = mainViewModel,
                    cardsViewModel = cardsViewModel,
                    navigationViewModel = navigationViewModel,
                    cardFormViewModel = cardFormViewModel,
                    selectedCardsViewModel = selectedCardsViewModel,
                    settingsViewModel = settingsViewModel,
                    categoryViewModel = categoryViewModel,
                    setViewModel = setViewModel,
                    onCameraClick = cameraPermissionHandler,
                )
            }
        }

        // Screen-on and unlock can both fire for one wake-up; the 3000 ms throttle in
        // triggerIncrementalSyncIfLoggedIn lets only the first start a pull.
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                triggerIncrementalSyncIfLoggedIn()
            }
        }
        registerReceiver(screenReceiver, filter)
    }

    /**
     * Example: the last trigger at 10_000 and now 12_000 gives 2000 < 3000, so the call returns
     * early. The timestamp is updated before the workspace gate, so a call that the gate blocks
     * still uses up the window.
     */
    private fun triggerIncrementalSyncIfLoggedIn(throttleMs: Long = 3000L) {
        val now = System.currentTimeMillis()
        if (now - lastSyncTriggerAt < throttleMs) return
        lastSyncTriggerAt = now
        if (!shouldRunServerWorkspaceSync()) return
        // Only success is logged; a failed Result or a null syncService ends silently, and an
        // exception is logged as an error.
        lifecycleScope.launch {
            try {
                val result = activityMainViewModel.syncService?.syncIncrementalFromServer()
                if (result?.isSuccess == true) {
                    Log.d("MainActivity", "Incremental sync on trigger completed")
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Incremental sync on trigger error", e)
            }
        }
    }

    /**
     * The trigger shares the throttle with the screen receiver, so a broadcast less than 3 s
     * before onStart makes this call a no-op.
     */
    override fun onStart() {
        super.onStart()
        triggerIncrementalSyncIfLoggedIn()
        startForegroundPolling()
        activityMainViewModel.messengerRealtime.setForeground(true)
    }

    /**
     * isForeground is cleared before cancelling, so an engine check that runs before the
     * cancellation takes effect already sees false.
     */
    override fun onStop() {
        isForeground = false
        pollJob?.cancel()
        pollJob = null
        activityMainViewModel.messengerRealtime.setForeground(false)
        super.onStop()
    }

    /**
     * isForeground is set even when the method returns early, because onStop cleared it and a job
     * still running from an earlier start reads it.
     */
    private fun startForegroundPolling() {
        isForeground = true
        // Prevents a second loop when the earlier job is still active.
        if (pollJob?.isActive == true) return
        if (PrefsManager.isForegroundPollingDisabled) {
            Log.w("MainActivity", "Foreground polling disabled by debug override")
            return
        }

        // The engine gets lambdas, not values, so it reads foreground state, connectivity and the
        // workspace gate fresh each time; pull reports true only for a successful Result, and an
        // exception becomes false.
        val engine = SyncPollEngine(
            isForeground = { isForeground },
            isOnline = { isOnline() },
            pull = {
                try {
                    val result = activityMainViewModel.syncService?.syncIncrementalFromServer()
                    result?.isSuccess == true
                } catch (e: Exception) {
                    Log.e("MainActivity", "Foreground poll sync error", e)
                    false
                }
            },
            canSync = { shouldRunServerWorkspaceSync() },
        )
        // Tied to lifecycleScope and cancelled in onStop, so the loop runs at most from onStart to
        // onStop.
        pollJob = lifecycleScope.launch { engine.run() }
    }

    /**
     * The auth-block check comes first and short-circuits the policy call. Unlike
     * StartupSyncPolicy.actionFor, this gate gets neither the last sync time nor connectivity.
     */
    private fun shouldRunServerWorkspaceSync(): Boolean =
        !activityMainViewModel.prefs.isServerSyncAuthBlocked() &&
            StartupSyncPolicy.canRunServerWorkspaceSync(
            isLoggedIn = activityMainViewModel.prefs.isLoggedIn(),
            workspaceMode = activityMainViewModel.prefs.workspaceSyncMode,
            currentUserId = activityMainViewModel.prefs.userId,
            currentGroupId = activityMainViewModel.prefs.groupId,
            selectedWorkspaceUserId = activityMainViewModel.prefs.serverWorkspaceUserId,
            selectedWorkspaceGroupId = activityMainViewModel.prefs.serverWorkspaceGroupId,
            planActiveUntilSeconds = activityMainViewModel.prefs.getActiveServerWorkspacePlanUntilSeconds(),
        )

    /**
     * Returns false when there is no active network, no capabilities for it, or any exception from
     * the lookup. NET_CAPABILITY_INTERNET means the network claims internet access, not that it is
     * reachable.
     */
    private fun isOnline(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return false
            val capabilities = cm.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A new controller is built on each call.
     */
    private fun updateSystemBarsVisibility(showStatusBar: Boolean, showNavigationBar: Boolean, isDarkTheme: Boolean) {
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)

        if (showStatusBar) {
            windowInsetsController.show(WindowInsetsCompat.Type.statusBars())
            // Colour and icon appearance are set only for bars being shown; hiding a bar leaves
            // its last colour and appearance as they were.
            window.statusBarColor = android.graphics.Color.TRANSPARENT
            windowInsetsController.isAppearanceLightStatusBars = !isDarkTheme
        } else {
            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
        }

        if (showNavigationBar) {
            windowInsetsController.show(WindowInsetsCompat.Type.navigationBars())
            window.navigationBarColor = android.graphics.Color.TRANSPARENT
            windowInsetsController.isAppearanceLightNavigationBars = !isDarkTheme
        } else {
            windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
        }

        // With both bars shown the behavior is left as it is; otherwise a hidden bar can be shown
        // for a while by swiping from the screen edge.
        if (showStatusBar && showNavigationBar) return

        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * The receiver is unregistered and its reference dropped, and then the container releases its
     * own resources.
     */
    override fun onDestroy() {
        super.onDestroy()
        screenReceiver?.let { unregisterReceiver(it) }
        screenReceiver = null
        appContainer.onDestroy()
        Log.d("MainActivity", "onDestroy called, resources cleaned up.")
    }
}
