/*
 * Shows the update dialogs. The buttons depend on isDownloading: Update and Later before a
 * download, and only Cancel during one. Progress comes from the caller as a fraction plus byte
 * counts; the dialog only displays these values and sends the user's choice back through the
 * callbacks.
 */
package com.example.govori.ui.composables

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.govori.BuildConfig
import com.example.govori.api.dto.UpdateInfo
import com.example.govori.utils.Strings

/**
 * Offers a newer build: versions, release notes and size; while the APK downloads it shows the
 * progress and a cancel button instead of Update/Later.
 */
@Composable
fun UpdateDialog(
    updateInfo: UpdateInfo,
    isDownloading: Boolean,
    downloadProgress: Float,
    downloadedBytes: Long,
    totalBytes: Long,
    onUpdate: () -> Unit,
    onLater: () -> Unit,
    onCancelDownload: () -> Unit,
) {
    // Formatter needs the context to format byte counts for the user's locale.
    val context = LocalContext.current
    // While downloading, a back press or outside tap does nothing, so the progress view can only
    // be left through Cancel. Otherwise dismissing counts as Later.
    AlertDialog(
        onDismissRequest = { if (!isDownloading) onLater() },
        modifier = Modifier.testTag("updateDialog"),
        title = { Text(stringResource(Strings.Update.availableTitle)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The installed version is read from BuildConfig and the offered one from the
                // server's UpdateInfo.
                Text(stringResource(Strings.Update.currentVersionFormat, BuildConfig.VERSION_NAME))
                Text(stringResource(Strings.Update.newVersionFormat, updateInfo.versionName))
                // The size line appears only when the server gave a size greater than zero; null
                // or 0 hide it.
                updateInfo.fileSize?.takeIf { it > 0 }?.let { size ->
                    Text(stringResource(Strings.Update.sizeFormat, Formatter.formatShortFileSize(context, size)))
                }
                // Blank or missing notes hide both the heading and the text.
                if (!updateInfo.releaseNotes.isNullOrBlank()) {
                    Text(stringResource(Strings.Update.whatsNew), style = MaterialTheme.typography.titleSmall)
                    Text(updateInfo.releaseNotes, style = MaterialTheme.typography.bodySmall)
                }
                if (isDownloading) {
                    Text(stringResource(Strings.Update.downloading))
                    // A known total gives a determinate bar and a byte counter. With a total of 0
                    // or less the length is unknown, so an indeterminate bar is shown instead.
                    if (totalBytes > 0) {
                        LinearProgressIndicator(
                            progress = { downloadProgress.coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth().testTag("updateDownloadProgress"),
                        )
                        // Shows downloaded over total, for example 2.1 MB / 10 MB.
                        Text(
                            Formatter.formatShortFileSize(context, downloadedBytes) + " / " +
                                Formatter.formatShortFileSize(context, totalBytes),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("updateDownloadProgress"))
                    }
                }
            }
        },
        confirmButton = {
            if (!isDownloading) {
                // Before a download the confirm slot holds Update; during one it stays empty.
                TextButton(onClick = onUpdate, modifier = Modifier.testTag("updateDialogUpdate"), content = updateButtonLabel)
            }
        },
        dismissButton = {
            if (isDownloading) {
                TextButton(onClick = onCancelDownload, modifier = Modifier.testTag("updateDialogCancel"), content = cancelButtonLabel)
            } else {
                TextButton(onClick = onLater, modifier = Modifier.testTag("updateDialogLater"), content = laterButtonLabel)
            }
        },
    )
}

/** Tells the user, after a check from the admin menu, that the installed build is the latest. */
@Composable
fun NoUpdatesDialog(onDismiss: () -> Unit) {
    // Back, an outside tap and OK all call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("noUpdatesDialog"),
        title = { Text(stringResource(Strings.Update.noUpdatesFound)) },
        text = { Text(stringResource(Strings.Update.latestVersion)) },
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("noUpdatesDialogOk"), content = okButtonLabel)
        },
    )
}
