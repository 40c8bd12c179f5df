/*
 * Finds the Activity behind the Compose context and rewrites only the adjust bits of its window's
 * soft-input mode. It saves the full previous mode first and restores it exactly when the effect
 * is disposed.
 */
package com.example.govori.ui.composables

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * While on screen, the window resizes for the soft keyboard, so a composer in a bottom bar stays
 * above it; the window's previous soft-input mode comes back when this leaves composition.
 */
@Suppress("DEPRECATION")
@Composable
fun ResizeWindowForKeyboard() {
    // With no Activity in the context chain there is no window to change, so nothing is done.
    val activity = LocalContext.current.findActivity() ?: return
    DisposableEffect(activity) {
        val window = activity.window
        val previous = window.attributes.softInputMode
        // Only the adjust bits are cleared before resize is set, and the state bits are kept:
        // ADJUST_PAN with STATE_HIDDEN becomes ADJUST_RESIZE with STATE_HIDDEN.
        window.setSoftInputMode(
            (previous and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
        onDispose { window.setSoftInputMode(previous) }
    }
}

/**
 * Walks down the base contexts of ContextWrappers until an Activity is found; any other kind of
 * context ends the search with null.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
