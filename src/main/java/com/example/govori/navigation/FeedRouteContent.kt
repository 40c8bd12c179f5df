/*
 * Adapts the feed screen to a navigation destination. The class holds the nav controller, the main
 * view model, the communicator slot and four observed State values. Its composable invoke reads
 * those values and passes them to FeedRoute.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.govori.data.CardEntity
import com.example.govori.data.CommunicatorHistoryEntity
import com.example.govori.messenger.MessengerSettings
import com.example.govori.viewmodel.MainViewModel

class FeedRouteContent(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController,
    private val communicator: @Composable (fromBottomBar: Boolean, fromChooser: Boolean) -> Unit,
    private val communicatorHistory: State<List<CommunicatorHistoryEntity>>,
    private val statisticsCards: State<List<CardEntity>>,
    private val messengerSettings: State<MessengerSettings>,
    private val requirePatternForAdmin: State<Boolean>,
) {
    /**
     * Takes the content scope and back stack entry but uses neither. Because each State's value is
     * read inside this composable, it recomposes when any of those states changes.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER")
        animatedContentScope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER")
        it: NavBackStackEntry,
    ) {
        FeedRoute(
            mainViewModel = mainViewModel,
            navController = navController,
            history = communicatorHistory.value,
            cards = statisticsCards.value,
            settings = messengerSettings.value,
            usePatternLockBeforeAdmin = requirePatternForAdmin.value,
            communicator = communicator,
            onShellAction = { navController.popBackStack() }
        )
    }
}
