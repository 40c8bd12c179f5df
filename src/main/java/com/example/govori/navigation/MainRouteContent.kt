/*
 * Chooses what the main screen composes from the messenger settings and several State holders.
 * While size-adjust mode is on, the effective mode is forced to COMMUNICATOR_ONLY; otherwise the
 * saved mode is used. MESSENGER shows the messenger list only when the active group is
 * server-backed or local. COMMUNICATOR_WITH_HISTORY shows the feed, and every other case falls
 * back to communicator(true, false).
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.govori.data.CardEntity
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.data.GroupIds
import com.example.govori.messenger.MessengerMode
import com.example.govori.messenger.MessengerSettings
import com.example.govori.viewmodel.MainViewModel

/**
 * The constructor takes State holders rather than plain values, so reading .value inside invoke
 * subscribes the composition to their changes and the screen switches when any of them updates.
 */
internal class MainRouteContent(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController,
    private val communicator: @Composable (Boolean, Boolean) -> Unit,
    private val openDialoguesList: () -> Unit,
    private val isSizeAdjustMode: State<Boolean>,
    private val messengerSettings: State<MessengerSettings>,
    private val activeGroupIdForMode: State<Int>,
    private val requirePatternForAdmin: State<Boolean>,
    private val communicatorHistory: State<List<CommunicatorHistoryEntity>>,
    private val statisticsCards: State<List<CardEntity>>
) {
    /**
     * The operator invoke lets an instance be called like a composable route lambda with the scope
     * and back stack entry.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Size-adjust mode always shows the bare communicator
        val currentMode = if (isSizeAdjustMode.value) {
            MessengerMode.COMMUNICATOR_ONLY
        } else {
            messengerSettings.value.mode
        }
        when (currentMode) {
            MessengerMode.MESSENGER -> {
                // A group id that GroupIds classifies as neither server-backed nor local ends in
                // the same communicator(true, false) call as the else branch.
                if (
                    GroupIds.isServerBacked(activeGroupIdForMode.value) ||
                    GroupIds.isLocal(activeGroupIdForMode.value)
                ) {
                    MessengerListRoute(
                        mainViewModel = mainViewModel,
                        navController = navController,
                        requirePattern = requirePatternForAdmin.value
                    )
                } else {
                    communicator(true, false)
                }
            }
            MessengerMode.COMMUNICATOR_WITH_HISTORY -> {
                // The feed receives the communicator composable itself and openDialoguesList as
                // its shell action. History, cards and settings are taken from their State at this
                // composition.
                FeedRoute(
                    mainViewModel = mainViewModel,
                    navController = navController,
                    history = communicatorHistory.value,
                    cards = statisticsCards.value,
                    settings = messengerSettings.value,
                    usePatternLockBeforeAdmin = requirePatternForAdmin.value,
                    communicator = communicator,
                    onShellAction = openDialoguesList
                )
            }
            else -> communicator(true, false)
        }
    }
}
