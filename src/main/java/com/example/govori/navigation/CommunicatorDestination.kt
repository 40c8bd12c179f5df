package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * ========================================
 * COMMUNICATOR DESTINATION
 * ========================================
 * 
 * Назначение: Composable для основного экрана коммуникатора
 * 
 * Как работает:
 * 1. Просто вызывает communicator() с аргументами true и false
 */
internal class CommunicatorDestination(
    private val communicator: @Composable (Boolean, Boolean) -> Unit
) {
    /**
     * Serves as the communicator route body; it ignores the scope and back stack entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        communicator(true, false)
    }
}
