/*
 * Shows the pattern lock screen and, once the entered pattern is accepted, replaces it with the
 * admin screen; back simply pops the lock screen.
 */
package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.ui.screens.PatternLockScreen

class GovoriNavGraphPatternLockContent(
    private val navController: NavHostController,
    private val patternLock: State<List<Int>>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading the State value during composition makes this content recompose when the stored
        // pattern changes.
        val targetPattern = patternLock.value
        val onNavigateToAdmin = remember(navController) {
            {
                navController.navigate(Route.Admin.path) {
                    // Without inclusive, popUpTo keeps Main and removes every entry above it,
                    // including this lock screen, so pressing back on Admin returns to Main.
                    popUpTo(Route.Main.path)
                }
            }
        }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // ── PATTERN LOCK ──────────────────────────────────────────────
        PatternLockScreen(
            expectedPattern = targetPattern,
            onPatternAccepted = onNavigateToAdmin,
            onBack = onBack
        )
    }
}
