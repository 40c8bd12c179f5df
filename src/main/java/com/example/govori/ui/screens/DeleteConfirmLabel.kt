/*
 * Shows the localized delete action text as the confirm button label of a delete dialog.
 */
package com.example.govori.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.govori.utils.Strings

/** The label of the delete dialog's confirm button. */
@Composable
internal fun DeleteConfirmLabel() {
    Text(stringResource(Strings.Actions.delete))
}
