package com.example.govori.viewmodel

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.govori.api.dto.UpdateInfo
import com.example.govori.services.UpdateService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Checks the update server for a newer build of the app, offers it in the update dialog and
 * downloads it with progress for the package installer. The work is done by [UpdateService].
 */
@HiltViewModel
class UpdateViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val updateService: UpdateService,
) : ViewModel() {

    /** The newer build on offer; null until a check finds one. */
    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo.asStateFlow()

    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog.asStateFlow()

    /** Set when a forced check finds nothing newer than the installed build. */
    private val _showNoUpdatesMessage = MutableStateFlow(false)
    val showNoUpdatesMessage: StateFlow<Boolean> = _showNoUpdatesMessage.asStateFlow()

    private val _isDownloading = MutableStateFlow(false)
    val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()

    /** 0..1 while the size is known, else 0. */
    private val _downloadProgress = MutableStateFlow(0f)
    val downloadProgress: StateFlow<Float> = _downloadProgress.asStateFlow()

    private val _downloadedBytes = MutableStateFlow(0L)
    val downloadedBytes: StateFlow<Long> = _downloadedBytes.asStateFlow()

    /** -1 when the server sends no length. */
    private val _totalBytes = MutableStateFlow(0L)
    val totalBytes: StateFlow<Long> = _totalBytes.asStateFlow()

    /**
     * Asks the update server for the latest build. An unforced check is skipped until the check
     * interval has passed; a forced one (from the admin menu) always asks and reports when the
     * installed build is already current.
     */
    fun checkForUpdates(force: Boolean = false) {
        viewModelScope.launch {
            val info = updateService.checkForUpdate(forceCheck = force)
            if (info != null && updateService.isUpdateAvailable(info)) {
                _updateInfo.value = info
                _showUpdateDialog.value = true
            } else if (force) {
                _showNoUpdatesMessage.value = true
            }
        }
    }

    fun dismissUpdateDialog() {
        _showUpdateDialog.value = false
    }

    fun dismissNoUpdatesMessage() {
        _showNoUpdatesMessage.value = false
    }

    /** Downloads the offered build, reporting progress, then hands it to the package installer. */
    fun downloadAndInstall() {
        val info = _updateInfo.value ?: return
        if (_isDownloading.value) return
        _isDownloading.value = true
        viewModelScope.launch {
            val apk = updateService.downloadApk(info.apkUrl) { downloaded, total ->
                _downloadedBytes.value = downloaded
                _totalBytes.value = total
                _downloadProgress.value = if (total > 0) downloaded.toFloat() / total else 0f
            }
            _isDownloading.value = false
            if (apk != null) {
                _showUpdateDialog.value = false
                install(apk)
            }
        }
    }

    private fun install(apk: File) {
        val uri = FileProvider.getUriForFile(context, "app.talkandlearn.messenger.provider", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
