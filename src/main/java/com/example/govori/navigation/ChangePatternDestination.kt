package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.ui.screens.ChangePatternScreen
import com.example.govori.viewmodel.MainViewModel
import kotlin.jvm.functions.Function4

/**
 * ========================================
 * CHANGE PATTERN DESTINATION
 * ========================================
 * 
 * Назначение: Composable для экрана изменения паттерна блокировки доступа
 * 
 * Как работает:
 * 1. ChangePatternScreen позволяет ввести новый паттерн
 * 2. onPatternEntered: updatePatternLock() в MainViewModel
 * 3. После обновления делает popBackStack
 */
internal class ChangePatternDestination(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Serves as the composable body of the change-pattern route; the scope, back stack entry and
     * changed flags are received but not read here.
     */
    override fun invoke(
        p1: AnimatedContentScope,
        p2: NavBackStackEntry,
        composer: Composer,
        p4: Int
    ) {
        // Saving the pattern and leaving share one callback, so popBackStack runs right after
        // updatePatternLock is called, and the screen closes whether or not the update has
        // finished.
        ChangePatternScreen(
            onPatternEntered = { newPattern ->
                mainViewModel.updatePatternLock(newPattern)
                navController.popBackStack()
            },
            onBack = {
                navController.popBackStack()
            }
        )
    }
}
