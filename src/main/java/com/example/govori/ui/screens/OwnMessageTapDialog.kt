/*
 * Shows a stateless two-choice dialog for the user's own message and passes each choice, or a
 * dismissal, to the caller's callbacks, which must hide it.
 */
package com.example.govori.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.example.govori.R

/** Tap your own message: "Play" vs "Send again". */
@Composable
fun OwnMessageTapDialog(
    onPlay: () -> Unit,
    onSendAgain: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Send again fills the confirm slot and Play the dismiss slot, yet neither button calls
    // onDismiss; back presses and outside taps call only onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.your_message_title)) },
        confirmButton = {
            TextButton(
                onClick = onSendAgain,
                modifier = Modifier.testTag("ownMessageTapSendAgain"),
            ) {
                // Labels come from string resources, so they follow the device locale.
                Text(stringResource(R.string.send_again))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onPlay,
                modifier = Modifier.testTag("ownMessageTapPlay"),
            ) {
                Text(stringResource(R.string.play_message))
            }
        },
        modifier = Modifier.testTag("ownMessageTapDialog"),
    )
}
