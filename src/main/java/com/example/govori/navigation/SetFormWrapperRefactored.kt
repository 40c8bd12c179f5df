/*
 * Passes its id, preferences manager and save and back callbacks unchanged to
 * SetFormScreenRefactored, adding no state or logic of its own; the default null id is forwarded
 * as is.
 */
package com.example.govori.navigation

import androidx.compose.runtime.Composable
import com.example.govori.ui.screens.SetFormScreenRefactored
import com.example.govori.utils.PrefsManager

/**
 * Wrapper для обёртки SetFormScreenRefactored
 */
@Composable
fun SetFormWrapperRefactored(
    id: Int? = null,
    prefsManager: PrefsManager,
    onSetSaved: () -> Unit,
    onBack: () -> Unit
) {
    SetFormScreenRefactored(
        id = id,
        prefsManager = prefsManager,
        onSetSaved = onSetSaved,
        onBack = onBack
    )
}
