/*
 * Draws the screen from values the caller passes in: the navigation graph fills a Surface padded
 * for the system bars, and the two update dialogs are shown on top when their flags say so. Dialog
 * buttons only call UpdateViewModel; whether a dialog shows depends on the parameters alone, so it
 * changes only when the caller recomposes with new values.
 */
package com.example.govori

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.example.govori.api.dto.UpdateInfo
import com.example.govori.navigation.GovoriNavGraph
import com.example.govori.presentation.viewmodel.CardFormViewModel
import com.example.govori.presentation.viewmodel.CardsViewModel
import com.example.govori.presentation.viewmodel.NavigationViewModel
import com.example.govori.presentation.viewmodel.SelectedCardsViewModel
import com.example.govori.presentation.viewmodel.SettingsViewModel
import com.example.govori.ui.composables.NoUpdatesDialog
import com.example.govori.ui.composables.UpdateDialog
import com.example.govori.ui.viewmodels.CategoryViewModel
import com.example.govori.ui.viewmodels.SetViewModel
import com.example.govori.viewmodel.MainViewModel
import com.example.govori.viewmodel.UpdateViewModel

/**
 * The activity's content: the navigation graph inside the system bars, and over it the update
 * offer and the "no updates" answer. The automatic check at start runs only when [selfUpdate] is
 * on (MainActivity); a check asked for from the admin menu is answered here either way.
 */
@Composable
fun MainContent(
    selfUpdate: Boolean,
    updateViewModel: UpdateViewModel,
    showUpdateDialog: Boolean,
    updateInfo: UpdateInfo?,
    isDownloadingUpdate: Boolean,
    downloadProgress: Float,
    downloadedBytes: Long,
    totalBytes: Long,
    showNoUpdatesMessage: Boolean,
    showStatusBar: Boolean,
    navController: NavHostController,
    mainViewModel: MainViewModel,
    cardsViewModel: CardsViewModel,
    navigationViewModel: NavigationViewModel,
    cardFormViewModel: CardFormViewModel,
    selectedCardsViewModel: SelectedCardsViewModel,
    settingsViewModel: SettingsViewModel,
    categoryViewModel: CategoryViewModel,
    setViewModel: SetViewModel,
    onCameraClick: () -> Unit,
) {
    // The window draws behind the system bars, so the content keeps clear of the visible ones.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .then(if (showStatusBar) Modifier.statusBarsPadding() else Modifier)
            .navigationBarsPadding()
    ) {
        // Every view model is handed on unchanged; onCameraClick reaches the graph as onTakePhoto.
        GovoriNavGraph(
            navController = navController,
            mainViewModel = mainViewModel,
            cardsViewModel = cardsViewModel,
            navigationViewModel = navigationViewModel,
            cardFormViewModel = cardFormViewModel,
            selectedCardsViewModel = selectedCardsViewModel,
            settingsViewModel = settingsViewModel,
            updateViewModel = updateViewModel,
            categoryViewModel = categoryViewModel,
            setViewModel = setViewModel,
            onTakePhoto = onCameraClick
        )
    }
    // Both are needed: a true flag with null info shows nothing, and the null check lets
    // updateInfo pass as non-null.
    if (showUpdateDialog && updateInfo != null) {
        // The download values go through untouched; progress is not derived from the byte counts
        // here, so downloadProgress and downloadedBytes/totalBytes are not checked against each
        // other.
        UpdateDialog(
            updateInfo = updateInfo,
            isDownloading = isDownloadingUpdate,
            downloadProgress = downloadProgress,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            onUpdate = { updateViewModel.downloadAndInstall() },
            onLater = { updateViewModel.dismissUpdateDialog() },
            onCancelDownload = { updateViewModel.cancelDownload() }
        )
    }
    // Checked apart from the update dialog, so both dialogs show at once if both flags are true.
    if (showNoUpdatesMessage) {
        NoUpdatesDialog(onDismiss = { updateViewModel.dismissNoUpdatesMessage() })
    }
}
