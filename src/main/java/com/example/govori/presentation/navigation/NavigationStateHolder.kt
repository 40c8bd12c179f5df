/*
 * Exposes navigation state as a StateFlow along with its actions, and is bound to a NavController
 * through attach and detach.
 */
package com.example.govori.presentation.navigation

import androidx.navigation.NavController
import kotlinx.coroutines.flow.StateFlow

interface NavigationStateHolder {
    val state: StateFlow<NavigationState>
    val actions: NavigationActions

    fun attachNavController(navController: NavController)
    fun detachNavController()
}
