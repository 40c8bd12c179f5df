package com.example.govori.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import kotlin.jvm.functions.Function4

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
    private val communicator: Function4<Boolean, Boolean, Composer, Int, Unit>
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Serves as the communicator route body; it ignores the scope and back stack entry and
     * forwards only the composer.
     */
    override fun invoke(
        p1: AnimatedContentScope,
        p2: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        // The fixed flags value is passed instead of the received changed argument, so the
        // caller's change state never reaches communicator.
        communicator(true, false, composer, 0b0001_1011_0110)
    }
}
