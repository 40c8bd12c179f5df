/*
 * Pops the back stack once per finished activation; the flag is reset first, so a repeated call
 * does nothing.
 */
package com.example.govori.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

suspend fun popBackStackIfActivated(
    navController: NavHostController,
    activationFinished: MutableState<Boolean>
) {
    if (activationFinished.value) {
        activationFinished.value = false
        navController.popBackStack()
    }
}
