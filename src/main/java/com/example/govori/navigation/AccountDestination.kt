/*
 * Renders the account destination by handing the nav controller and main view model to
 * AccountScreenWrapper; this function adds no state or logic of its own.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.viewmodel.MainViewModel

@Composable
fun AnimatedContentScope.AccountDestination(
    entry: NavBackStackEntry,
    navController: NavHostController,
    mainViewModel: MainViewModel
) {
    AccountScreenWrapper(navController, mainViewModel)
}
