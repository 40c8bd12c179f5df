/*
 * Shows and edits the participants of the active group. ParticipantsSettingsScreen lays out a
 * LazyColumn. It starts with optional notices (local group, first-load spinner, error, admin
 * link), followed by one ParticipantCard per visible participant. Each card keeps a local name
 * draft and forwards name saves, voice choices and membership toggles to callbacks keyed by
 * profileId. A photo change takes a longer path: the card records its participant in photoTarget
 * and launches the system content picker. The picked image is copied off the main thread into a
 * cache file by copyPhotoToCache, then passed to onUploadParticipantPhoto with both the profile id
 * and the user id.
 */
package com.example.govori.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.example.govori.messenger.MessengerParticipant
import com.example.govori.messenger.MessengerParticipantsSnapshot
import com.example.govori.messenger.ParticipantVoiceChoice
import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.ui.composables.UserAvatar
import com.example.govori.utils.Strings

/**
 * Participants of the active group: display name, voice, membership in the group chat and photo,
 * each editable where the snapshot allows it. Only server groups have participants.
 */
@Composable
fun ParticipantsSettingsScreen(
    participantsSnapshot: MessengerParticipantsSnapshot,
    isServerBackedGroup: Boolean,
    participantsLoading: Boolean,
    participantsError: String?,
    participantsSaving: Set<Int>,
    participantsPhotoUploading: Set<Int>,
    adminUserManagementUrl: String,
    onOpenAdminUserManagement: (String) -> Unit,
    onSaveParticipantName: (Int, String) -> Unit,
    onSaveParticipantVoice: (Int, ParticipantVoiceChoice) -> Unit,
    onSaveParticipantGroupMembership: (Int, Boolean) -> Unit,
    onUploadParticipantPhoto: (Int, Int, File) -> Unit,
    onBack: () -> Unit,
) {
    // Captured for the picker callback, which needs a Context to open the picked URI and to reach
    // the cache directory.
    val context = LocalContext.current
    // The copy coroutine runs in this scope, which is cancelled when the screen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // The participant whose photo is being picked; the picker result goes to this one.
    var photoTarget by remember { mutableStateOf<MessengerParticipant?>(null) }
    // GetContent takes a MIME filter and returns a content URI, or null when the user backs out of
    // the picker.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val target = photoTarget
        // Cleared before the result is checked, so neither a cancelled pick nor a later one can
        // reuse the previous participant.
        photoTarget = null
        // The upload callback needs both ids, so a pick for a participant without a userId is
        // dropped without any message.
        val userId = target?.userId
        // All three must be present: a null uri means the user cancelled, and a null target means
        // no card started this pick.
        if (uri != null && target != null && userId != null) {
            // Launching returns from the picker callback at once, while withContext moves the file
            // copy onto the IO dispatcher.
            scope.launch {
                // The picked image is copied to a file of its own; the view model deletes it once
                // the upload is done.
                val file = withContext(Dispatchers.IO) { copyPhotoToCache(context, uri, target.profileId) }
                // A null file means the image could not be read or written; then nothing is
                // uploaded and no error is shown.
                if (file != null) onUploadParticipantPhoto(target.profileId, userId, file)
            }
        }
    }

    Scaffold(
        topBar = {
            GovoriTopBar(
                title = "Участники",
                onBack = onBack,
                backTestTag = "participantsSettingsBackButton"
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("participantsList"),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The notice only adds a line; the participant items below still render from whatever
            // the snapshot holds.
            if (!isServerBackedGroup) {
                item {
                    Text(
                        "Участники появятся после переноса группы на сервер.",
                        modifier = Modifier
                            .padding(16.dp)
                            .testTag("participantsLocalNotice"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The spinner shows only on a first load; a reload with participants already present
            // keeps the list instead of blanking it.
            if (participantsLoading && participantsSnapshot.participants.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.testTag("participantsLoading"))
                    }
                }
            }
            // Blank messages are hidden too, and inside the branch participantsError is known to
            // be non-null.
            if (!participantsError.isNullOrBlank()) {
                item {
                    Text(
                        participantsError,
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .testTag("participantsError"),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // The link needs both a server-backed group and manage rights, and it only hands the
            // URL to the callback rather than opening it here.
            if (isServerBackedGroup && participantsSnapshot.canManage) {
                item {
                    TextButton(
                        onClick = { onOpenAdminUserManagement(adminUserManagementUrl) },
                        modifier = Modifier
                            .padding(horizontal = 8.dp)
                            .testTag("participantsAdminLink")
                    ) {
                        Text("Управление пользователями группы")
                    }
                }
            }
            // Items are keyed by profileId, so ids must be unique within visibleParticipants. Each
            // card keeps its remembered name draft when the list reorders.
            items(participantsSnapshot.visibleParticipants, key = { it.profileId }) { participant ->
                ParticipantCard(
                    participant = participant,
                    snapshot = participantsSnapshot,
                    saving = participant.profileId in participantsSaving,
                    photoUploading = participant.profileId in participantsPhotoUploading,
                    onSaveName = { onSaveParticipantName(participant.profileId, it) },
                    onSaveVoice = { onSaveParticipantVoice(participant.profileId, it) },
                    onGroupMemberChange = { onSaveParticipantGroupMembership(participant.profileId, it) },
                    onPickPhoto = {
                        photoTarget = participant
                        photoPicker.launch("image/*")
                    }
                )
            }
        }
    }
}

/**
 * One participant's card: a header with avatar and names, a name field with its own save button,
 * and the voice selector. When the snapshot allows, it also shows the group-chat switch and the
 * photo button. A pending save (saving) blocks every edit on this card, while an upload
 * (photoUploading) only disables the photo button; both show the same small spinner.
 */
@Composable
private fun ParticipantCard(
    participant: MessengerParticipant,
    snapshot: MessengerParticipantsSnapshot,
    saving: Boolean,
    photoUploading: Boolean,
    onSaveName: (String) -> Unit,
    onSaveVoice: (ParticipantVoiceChoice) -> Unit,
    onGroupMemberChange: (Boolean) -> Unit,
    onPickPhoto: () -> Unit,
) {
    val id = participant.profileId
    // Name and voice edits need edit rights from the snapshot and no save already running for this
    // profile, so a second save cannot start while one is pending.
    val editable = snapshot.canEdit(participant) && !saving
    // The draft restarts from the stored name whenever the server returns a new one.
    var nameDraft by remember(participant.displayName) { mutableStateOf(participant.displayName) }
    // Every tag in the card ends with the profile id, so tests can reach one participant's
    // controls.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .testTag("participantRow_$id")
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(
                    name = participant.effectiveName,
                    imageUrl = participant.photoUrl,
                    size = 48,
                    testTag = "participantAvatar_$id"
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(participant.effectiveName, style = MaterialTheme.typography.titleMedium)
                    // The raw name appears as a second line only when it is non-blank and differs
                    // from effectiveName. For example, name "A" with effectiveName "B" shows both
                    // lines, while equal names show one.
                    if (participant.name.isNotBlank() && participant.name != participant.effectiveName) {
                        Text(
                            participant.name,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // One spinner covers both a pending save and a running photo upload.
                if (saving || photoUploading) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = nameDraft,
                    onValueChange = { nameDraft = it },
                    label = { Text("Отображаемое имя") },
                    singleLine = true,
                    enabled = editable,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("participantName_$id")
                )
                // Enabled only when the trimmed draft differs from displayName. If displayName is
                // "X", the draft "X " keeps the button off, while " Y" turns it on and " Y" is
                // what onSaveName receives.
                TextButton(
                    onClick = { onSaveName(nameDraft) },
                    enabled = editable && nameDraft.trim() != participant.displayName,
                    modifier = Modifier.testTag("participantSaveName_$id")
                ) {
                    Text(stringResource(Strings.Actions.save))
                }
            }
            // The selector shares the same editable flag, so a voice change also waits for any
            // pending save.
            ParticipantVoiceSelector(participant, enabled = editable, onSelect = onSaveVoice)
            // The switch's presence depends only on canToggleGroupMember, not on canEdit, and
            // while shown it is disabled only during a save.
            if (snapshot.canToggleGroupMember(participant)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Участвует в общем чате", modifier = Modifier.weight(1f))
                    // checked reads the participant's stored membership, so the switch moves only
                    // after an updated participant arrives.
                    Switch(
                        checked = participant.groupConversationMember,
                        onCheckedChange = onGroupMemberChange,
                        enabled = !saving,
                        modifier = Modifier.testTag("participantMember_$id")
                    )
                }
            }
            // The button appears only when the snapshot allows a photo upload; its click sets
            // photoTarget and opens the picker.
            if (snapshot.canUploadPhoto(participant)) {
                // Only this participant's button is disabled during its upload; photoTarget holds
                // one participant at a time.
                OutlinedButton(
                    onClick = onPickPhoto,
                    enabled = !photoUploading,
                    modifier = Modifier.testTag("participantPhoto_$id")
                ) {
                    // The label depends only on whether a photo URL is already present.
                    Text(if (participant.photoUrl == null) "Добавить фото" else "Сменить фото")
                }
            }
        }
    }
}

/**
 * The voice a participant's messages are read with: the phone's voice, the browser voice the
 * participant already has, or one of the Yandex voices.
 */
@Composable
private fun ParticipantVoiceSelector(
    participant: MessengerParticipant,
    enabled: Boolean,
    onSelect: (ParticipantVoiceChoice) -> Unit,
) {
    // current is derived from the participant itself, so after a choice the button label changes
    // only when the updated participant comes back.
    val current = ParticipantVoiceChoice.of(participant)
    // Options in order: the phone voice, then the participant's browser voice if it has one, then
    // one Neural entry per yandexVoiceOptions item, using that item's value as the voice id.
    val options = buildList {
        add(ParticipantVoiceChoice.Device())
        participant.browserVoice?.let { add(ParticipantVoiceChoice.Device(it)) }
        yandexVoiceOptions.forEach { add(ParticipantVoiceChoice.Neural(it.value)) }
    }
    // Menu visibility is local to this selector and starts closed on every new composition.
    var expanded by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Голос:", modifier = Modifier.padding(end = 8.dp))
        Box {
            TextButton(
                onClick = { expanded = true },
                enabled = enabled,
                modifier = Modifier.testTag("participantVoice_${participant.profileId}")
            ) {
                Text(participantVoiceLabel(current))
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Picking the option equal to current only closes the menu and sends no callback.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(participantVoiceLabel(option)) },
                        onClick = {
                            expanded = false
                            if (option != current) onSelect(option)
                        }
                    )
                }
            }
        }
    }
}

/**
 * A Neural choice shows the Yandex label for its voice id. A Device choice shows its browser voice
 * name, or the phone voice when it has none.
 */
private fun participantVoiceLabel(choice: ParticipantVoiceChoice): String = when (choice) {
    is ParticipantVoiceChoice.Neural -> "Яндекс: ${yandexVoiceLabel(choice.voiceId)}"
    is ParticipantVoiceChoice.Device -> choice.webVoice?.let { "Голос браузера: $it" } ?: "Голос телефона"
}

/** Copies the picked image into the cache; null when it cannot be read. */
private fun copyPhotoToCache(context: Context, uri: Uri, profileId: Int): File? = runCatching {
    // The name carries the profile id and the current time in milliseconds, so repeated picks for
    // the same participant get separate files.
    val file = File(context.cacheDir, "participant_photo_${profileId}_${System.currentTimeMillis()}.jpg")
    // The !! turns a null stream into an exception, which runCatching catches like any other read
    // or write failure, so the function returns null.
    context.contentResolver.openInputStream(uri)!!.use { input ->
        file.outputStream().use { output -> input.copyTo(output) }
    }
    file
}.getOrNull()
