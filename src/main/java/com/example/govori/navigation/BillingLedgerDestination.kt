/*
 * Shows the billing ledger destination by collecting usage events from the sync service and
 * passing them, with a back action, to BillingLedgerScreen.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.ui.screens.BillingLedgerScreen
import com.example.govori.viewmodel.MainViewModel

@Composable
fun AnimatedContentScope.BillingLedgerDestination(
    entry: NavBackStackEntry,
    mainViewModel: MainViewModel,
    navController: NavHostController
) {
    // Collection pauses while the lifecycle is below STARTED, and the screen gets an empty list
    // until the first emission.
    val usageEvents =
        mainViewModel.syncService.observeBillingUsageEvents()
            .collectAsStateWithLifecycle(initialValue = emptyList())
            .value

    BillingLedgerScreen(
        events = usageEvents,
        onBack = remember(navController) { { navController.popBackStack() } }
    )
}
