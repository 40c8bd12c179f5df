/*
 * Holds dialog button labels as row-scoped composable lambdas; each reads its text from a string
 * resource when composed.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.govori.utils.Strings

/**
 * maxLines = 1 keeps this label and the update label on one line, while the cancel and ok labels
 * may wrap.
 */
internal val laterButtonLabel: @Composable RowScope.() -> Unit = {
    Text(androidx.compose.ui.res.stringResource(Strings.Actions.later), maxLines = 1)
}

internal val updateButtonLabel: @Composable RowScope.() -> Unit = {
    Text(androidx.compose.ui.res.stringResource(Strings.Actions.update), maxLines = 1)
}

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(androidx.compose.ui.res.stringResource(Strings.Actions.cancel))
}

internal val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text(androidx.compose.ui.res.stringResource(Strings.Actions.ok))
}
