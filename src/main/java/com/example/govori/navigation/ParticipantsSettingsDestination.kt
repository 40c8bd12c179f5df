/*
 * Shows the participants settings screen for the active group. Participant data plus separate
 * loading, error, saving and photo-upload flags are collected as lifecycle-aware state and passed
 * straight through. A change of the active group id triggers a refresh. The admin user-management
 * address is built from the stored sync server base URL and the group id. Each save or upload
 * callback forwards its arguments unchanged to the matching view-model method, and back pops the
 * navigation stack.
 */
package com.example.govori.navigation

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.govori.data.GroupIds
import com.example.govori.ui.screens.ParticipantsSettingsScreen
import com.example.govori.viewmodel.MainViewModel

class ParticipantsSettingsDestination(
    private val mainViewModel: MainViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The context is captured during composition so the link callback can start an activity
        // later, outside composition.
        val context = LocalContext.current
        val participantsSnapshot by mainViewModel.messengerParticipants.collectAsStateWithLifecycle()
        val participantsLoading by mainViewModel.participantsLoading.collectAsStateWithLifecycle()
        val participantsError by mainViewModel.participantsError.collectAsStateWithLifecycle()
        val participantsSaving by mainViewModel.participantsSaving.collectAsStateWithLifecycle()
        val participantsPhotoUploading by mainViewModel.participantsPhotoUploading.collectAsStateWithLifecycle()
        val activeGroupId by mainViewModel.prefs.activeGroupIdFlow.collectAsStateWithLifecycle()

        // Runs on first composition and again on every group switch, so the participant list
        // always belongs to the current group.
        LaunchedEffect(activeGroupId) {
            mainViewModel.refreshMessengerParticipants()
        }

        // The admin address is rebuilt on every recomposition. The path segments admin, groups,
        // the group id and users are appended after the base URL's own path, so group 7 yields a
        // path ending in /admin/groups/7/users. appendPath encodes each segment.
        ParticipantsSettingsScreen(
            participantsSnapshot = participantsSnapshot,
            isServerBackedGroup = GroupIds.isServerBacked(activeGroupId),
            participantsLoading = participantsLoading,
            participantsError = participantsError,
            participantsSaving = participantsSaving,
            participantsPhotoUploading = participantsPhotoUploading,
            adminUserManagementUrl = Uri.parse(mainViewModel.prefs.syncServerBaseUrl)
                .buildUpon()
                .appendPath("admin")
                .appendPath("groups")
                .appendPath(activeGroupId.toString())
                .appendPath("users")
                .build()
                .toString(),
            onOpenAdminUserManagement = { url ->
                runCatching {
                    // runCatching swallows any exception thrown while starting the view intent,
                    // for example when no app can open the address, so a failed launch does
                    // nothing instead of crashing.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    )
                }
            },
            onSaveParticipantName = { participantId, displayName ->
                mainViewModel.saveParticipantDisplayName(participantId, displayName)
            },
            onSaveParticipantVoice = { participantId, choice ->
                mainViewModel.saveParticipantVoice(participantId, choice)
            },
            onSaveParticipantGroupMembership = { participantId, isMember ->
                mainViewModel.saveParticipantGroupMember(participantId, isMember)
            },
            onUploadParticipantPhoto = { participantId, slot, photo ->
                mainViewModel.uploadParticipantPhoto(participantId, slot, photo)
            },
            onBack = {
                navController.popBackStack()
            },
        )
    }
}
