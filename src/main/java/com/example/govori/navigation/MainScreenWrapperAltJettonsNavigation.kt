/*
 * When invoke is called from a coroutine, it sends the held NavController to the Jettons route's
 * path.
 */
package com.example.govori.navigation

import androidx.navigation.NavController

import kotlinx.coroutines.CoroutineScope

class MainScreenWrapperAltJettonsNavigation(private val navController: NavController) {
    suspend fun invoke(scope: CoroutineScope) {
        navController.navigate(Route.Jettons.path)
    }
}
