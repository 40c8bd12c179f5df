/*
 * Binds a NavController to a NavigationStateHolder for as long as this composable stays in
 * composition. The holder detaches it on leaving, and a helper exposes the holder's actions.
 */
package com.example.govori.ui.composables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavController

import com.example.govori.presentation.navigation.NavigationActions
import com.example.govori.presentation.navigation.NavigationStateHolder

@Composable
fun NavigationHandler(
    navController: NavController,
    navigationStateHolder: NavigationStateHolder
) {
    val uiState by navigationStateHolder.state.collectAsState()
    
    // Update NavController in the state holder
    LaunchedEffect(navController) {
        // Because navController is the effect key, this runs again with each new controller
        // instance.
        navigationStateHolder.attachNavController(navController)
    }
    
    // Cleanup
    DisposableEffect(Unit) {
        // Keyed on Unit, this runs only when the composable leaves composition, never on a
        // controller change.
        onDispose {
            navigationStateHolder.detachNavController()
        }
    }
}

@Composable
fun rememberNavigationActions(
    navigationStateHolder: NavigationStateHolder
): NavigationActions {
    return navigationStateHolder.actions
}
