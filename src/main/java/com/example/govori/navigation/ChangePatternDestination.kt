package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.ui.screens.ChangePatternScreen
import com.example.govori.viewmodel.MainViewModel

/**
 * ========================================
 * CHANGE PATTERN DESTINATION
 * ========================================
 * 
 * Назначение: Composable для экрана изменения паттерна блокировки доступа
 * 
 * Как работает:
 * 1. ChangePatternScreen позволяет ввести новый паттерн
 * 2. onPatternChanged: updatePatternLock() в MainViewModel
 * 3. После обновления делает popBackStack
 */
internal class ChangePatternDestination(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController
) {
    /**
     * Serves as the composable body of the change-pattern route; the scope and back stack entry
     * are received but not read here.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Saving the pattern and leaving share one callback, so popBackStack runs right after
        // updatePatternLock is called, and the screen closes whether or not the update has
        // finished.
        ChangePatternScreen(
            onPatternChanged = { newPattern ->
                mainViewModel.updatePatternLock(newPattern)
                navController.popBackStack()
            },
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
