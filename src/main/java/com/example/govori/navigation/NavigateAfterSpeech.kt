/*
 * Suspends until the optional speech-completion callback finishes, and only then navigates to the
 * Jettons route, if asked to.
 */
package com.example.govori.navigation

import androidx.navigation.NavController

suspend fun navigateAfterSpeech(
    onSpeechComplete: (suspend () -> Unit)?,
    shouldOpenJettons: Boolean,
    navController: NavController
) {
    onSpeechComplete?.invoke() // Ждём завершения колбэка
    if (shouldOpenJettons) {
        navController.navigate(Route.Jettons.path)
    }
}
