/*
 * Renders the sign-in or registration destination: invoke passes its stored navigation controller
 * and view model to AuthScreenWrapper and derives the screen mode from the back-stack entry.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.viewmodel.MainViewModel

/** Страница входа или регистрации. */
class AuthDestinationContent(
    private val navController: NavHostController,
    private val mainViewModel: MainViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Registration mode is chosen only when the "mode" argument equals "register", so any
        // other value, a missing argument or missing arguments all give isRegister false.
        AuthScreenWrapper(
            navController = navController,
            mainViewModel = mainViewModel,
            isRegister = backStackEntry.arguments?.getString("mode") == "register"
        )
    }
}
