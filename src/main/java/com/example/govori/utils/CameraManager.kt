/*
 * Launches the camera app to capture a photo into a fresh cache file and exposes the result as
 * Compose state. The launcher is registered during construction, so the manager must be created
 * before the activity is started. takePicture stores the file's URI before launching, and the
 * callback publishes it to capturedPhoto only on success.
 */
package com.example.govori.utils

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File

class CameraManager(private val activity: ComponentActivity) {

    var capturedPhoto: Uri? by mutableStateOf(null)
        private set

    private var tempImageUri: Uri? = null

    private val takePictureLauncher: ActivityResultLauncher<Uri> = activity.registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { isSuccess ->
        if (isSuccess) capturedPhoto = tempImageUri
    }

    private fun createTempPhotoUri(): Uri {
        val file = File.createTempFile(
            "tmp_image_file",
            ".png",
            activity.cacheDir
        ).apply {
            createNewFile()
            deleteOnExit()
        }

        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws.
        return FileProvider.getUriForFile(
            activity.applicationContext,
            "app.talkandlearn.messenger.provider",
            file
        )
    }

    fun takePicture() {
        val uri = createTempPhotoUri()
        tempImageUri = uri
        takePictureLauncher.launch(uri)
    }

    fun clearCapturedPhoto() {
        capturedPhoto = null
    }
}
