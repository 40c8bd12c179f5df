/*
 * Renders a scrollable settings screen for messenger behaviour from a MessengerSettings value and
 * reports each user choice upward through onPatch as a MessengerSettingsPatch that sets only the
 * one field being changed. The screen keeps no state of its own, so a selection changes on screen
 * only after the caller supplies new settings. Pick-one choices are drawn with ModeOption and
 * on/off choices with SettingSwitch. Both make the whole row the click target and disable it when
 * editing isn't allowed. Three sections appear only when flags on the settings ask for them, and
 * two notices depend on whether the group is server-backed and whether the user can manage it.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.govori.messenger.IncomingAutoplay
import com.example.govori.messenger.MessengerMode
import com.example.govori.messenger.MessengerSettings
import com.example.govori.messenger.MessengerSettingsPatch
import com.example.govori.messenger.OwnMessageTapBehavior
import com.example.govori.messenger.QuickReplyBehavior
import com.example.govori.ui.composables.GovoriTopBar

/**
 * Reads settings fresh on every recomposition and never changes it. isServerGroup only decides
 * which notices are shown, while canEdit and canManage together decide whether the controls
 * respond; onBack is handed straight to the top bar.
 */
@Composable
fun MessengerModeSettingsScreen(
    settings: MessengerSettings,
    isServerGroup: Boolean,
    canEdit: Boolean,
    canManage: Boolean,
    onPatch: (MessengerSettingsPatch) -> Unit,
    onBack: () -> Unit
) {
    // Both permissions are required. For example, canEdit true and canManage false gives false
    // here, so every option and switch below is drawn disabled and its clicks are ignored.
    val writable = canEdit && canManage
    // The Scaffold's inner padding is applied before verticalScroll so content starts below the
    // top bar. The 16dp padding comes after the scroll, so it sits inside the scrolling area and
    // moves with the content.
    Scaffold(
        topBar = {
            GovoriTopBar(
                onBack = onBack,
                backTestTag = "messengerModeSettingsBackButton"
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The heading and subtitle explain that the chosen mode decides the user's first
            // screen and whether the feed and dialogues are available.
            Text("Режим общения", style = MaterialTheme.typography.headlineMedium)
            Text(
                "Определяет первый экран пользователя и доступность ленты сообщений и диалогов.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Each of the three options below compares settings.mode with its own value, so at
            // most one radio shows as selected. If mode holds any other value, none of them is
            // marked.
            Spacer(Modifier.height(8.dp))
            Text("Стартовый режим", style = MaterialTheme.typography.titleMedium)
            // The click sends the patch even when this option is already selected, because
            // ModeOption does not look at selected before calling onClick.
            ModeOption(
                text = "Коммуникатор",
                selected = settings.mode == MessengerMode.COMMUNICATOR_ONLY,
                enabled = writable,
                tag = "messengerModeCommunicator"
            ) { onPatch(MessengerSettingsPatch(mode = MessengerMode.COMMUNICATOR_ONLY)) }
            ModeOption(
                text = "Моя лента и коммуникатор",
                selected = settings.mode == MessengerMode.COMMUNICATOR_WITH_HISTORY,
                enabled = writable,
                tag = "messengerModeFeed"
            ) { onPatch(MessengerSettingsPatch(mode = MessengerMode.COMMUNICATOR_WITH_HISTORY)) }
            ModeOption(
                text = "Диалоги",
                selected = settings.mode == MessengerMode.MESSENGER,
                enabled = writable,
                tag = "messengerModeDialogues"
            ) { onPatch(MessengerSettingsPatch(mode = MessengerMode.MESSENGER)) }
            // The note says message history is always on and that the chosen mode decides whether
            // the feed is visible. It carries a test tag so UI tests can find it.
            Text(
                text = "История сообщений всегда включена; видимость ленты определяется выбранным режимом.",
                modifier = Modifier.testTag("messengerModeHistoryNote"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Groups that are not on the server get a notice that only a single-device dialogue is
            // available locally, and that live conversation partners come after the group moves to
            // the server.
            if (!isServerGroup) {
                Text(
                    "Локально доступен диалог с собеседником «Алёна» на одном устройстве. " +
                        "Живые собеседники появятся после переноса группы на сервер.",
                    modifier = Modifier.testTag("messengerDialoguesLocalNotice"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // This section is shown only when the settings ask for it. Each switch patches a
            // single input channel, so this screen enforces no rule about how the three flags
            // combine.
            if (settings.showUserInputChannels) {
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()
                Spacer(Modifier.height(8.dp))
                Text("Каналы ввода для пользователя", style = MaterialTheme.typography.titleMedium)
                Text(
                    text = "Действует в «Моей ленте» и в чатах с собеседниками: какими способами " +
                        "пользователь может составлять сообщения. У собеседников все каналы всегда доступны.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The channels are cards, text and microphone audio. The description says they
                // apply to the user's own feed and chats, and that conversation partners always
                // have every channel.
                SettingSwitch(
                    title = "Карточки",
                    checked = settings.userInputCards,
                    enabled = writable,
                    tag = "messengerUserInputCards",
                    onChange = { onPatch(MessengerSettingsPatch(userInputCards = it)) }
                )
                SettingSwitch(
                    title = "Текст",
                    checked = settings.userInputText,
                    enabled = writable,
                    tag = "messengerUserInputText",
                    onChange = { onPatch(MessengerSettingsPatch(userInputText = it)) }
                )
                SettingSwitch(
                    title = "Аудио (микрофон)",
                    checked = settings.userInputAudio,
                    enabled = writable,
                    tag = "messengerUserInputAudio",
                    onChange = { onPatch(MessengerSettingsPatch(userInputAudio = it)) }
                )
            }

            // This section chooses what tapping one's own message bubble does. The description
            // warns that sending again counts as a new request in statistics, and that tapping a
            // partner's message only speaks it.
            if (settings.showOwnMessageTapBehavior) {
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()
                Spacer(Modifier.height(8.dp))
                Text("Нажатие на своё сообщение", style = MaterialTheme.typography.titleMedium)
                Text(
                    text = "Что происходит, когда пользователь нажимает на свой пузырь в ленте или " +
                        "в переписке. Отправленное снова считается новой просьбой и попадает в статистику. " +
                        "Сообщение собеседника всегда только озвучивается.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                ModeOption(
                    text = "Отправить снова",
                    selected = settings.ownMessageTapBehavior == OwnMessageTapBehavior.SEND_AGAIN,
                    enabled = writable,
                    tag = "messengerOwnTapSendAgain"
                ) { onPatch(MessengerSettingsPatch(ownMessageTapBehavior = OwnMessageTapBehavior.SEND_AGAIN)) }
                ModeOption(
                    text = "Только озвучить",
                    selected = settings.ownMessageTapBehavior == OwnMessageTapBehavior.SPEAK_ONLY,
                    enabled = writable,
                    tag = "messengerOwnTapSpeakOnly"
                ) { onPatch(MessengerSettingsPatch(ownMessageTapBehavior = OwnMessageTapBehavior.SPEAK_ONLY)) }
                ModeOption(
                    text = "Спросить, что сделать",
                    selected = settings.ownMessageTapBehavior == OwnMessageTapBehavior.ASK,
                    enabled = writable,
                    tag = "messengerOwnTapAsk"
                ) { onPatch(MessengerSettingsPatch(ownMessageTapBehavior = OwnMessageTapBehavior.ASK)) }
            }

            // This block covers the group-conversation switch, the single-device switch, incoming
            // autoplay and quick-reply handling. It is shown only when the settings ask for it.
            if (settings.showDialogueSubSettings) {
                Spacer(Modifier.height(8.dp))
                HorizontalDivider()
                Spacer(Modifier.height(8.dp))
                SettingSwitch(
                    title = "Общая группа для всех участников",
                    description = "Если выключено, общий диалог не показывается и сообщения в него отправлять нельзя.",
                    checked = settings.groupConversationEnabled,
                    enabled = writable,
                    tag = "messengerGroupConversation",
                    onChange = { onPatch(MessengerSettingsPatch(groupConversationEnabled = it)) }
                )
                SettingSwitch(
                    title = "Диалог на одном устройстве",
                    description = "В личном чате роль выбирается тапом по аватарке в шапке — участники " +
                        "отвечают по очереди с одного устройства. Реплики ученика при этом всегда " +
                        "остаются справа.",
                    checked = settings.singleDeviceDialogueEnabled,
                    enabled = writable,
                    tag = "messengerSingleDevice",
                    onChange = { onPatch(MessengerSettingsPatch(singleDeviceDialogueEnabled = it)) }
                )
                // The switch shows incomingAutoplay.isEnabled, but writing back maps the boolean
                // to TTS or OFF. If a stored value other than TTS also reports isEnabled, then
                // switching it off and on again replaces it with TTS.
                SettingSwitch(
                    title = "Читать входящие вслух",
                    description = "Открыл диалог — последнее непрочитанное сообщение читается голосом " +
                        "собеседника. Пришедшее при открытом экране читается тоже.",
                    checked = settings.incomingAutoplay.isEnabled,
                    enabled = writable,
                    tag = "messengerIncomingAutoplay",
                    onChange = { checked ->
                        onPatch(
                            MessengerSettingsPatch(
                                incomingAutoplay = if (checked) IncomingAutoplay.TTS else IncomingAutoplay.OFF
                            )
                        )
                    }
                )

                // Quick-reply choice: tapping a quick reply either speaks and sends it at once, or
                // opens it for checking and editing first. It uses the same radio pattern as the
                // start mode.
                Spacer(Modifier.height(8.dp))
                Text("Нажатие на быстрый ответ", style = MaterialTheme.typography.titleMedium)
                ModeOption(
                    text = "Сразу озвучить и отправить",
                    selected = settings.quickReplyBehavior == QuickReplyBehavior.SEND_IMMEDIATELY,
                    enabled = writable,
                    tag = "messengerQuickReplySend"
                ) { onPatch(MessengerSettingsPatch(quickReplyBehavior = QuickReplyBehavior.SEND_IMMEDIATELY)) }
                ModeOption(
                    text = "Открыть для проверки и изменения",
                    selected = settings.quickReplyBehavior == QuickReplyBehavior.EDIT_BEFORE_SEND,
                    enabled = writable,
                    tag = "messengerQuickReplyEdit"
                ) { onPatch(MessengerSettingsPatch(quickReplyBehavior = QuickReplyBehavior.EDIT_BEFORE_SEND)) }
            }

            // This notice appears only for server groups whose user cannot manage them. canEdit
            // being false, or a non-server group, disables the controls without showing it.
            if (isServerGroup && !canManage) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Менять настройки могут только администраторы группы.",
                    modifier = Modifier.testTag("messengerModeReadOnlyNotice"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * A radio-style row used by this screen and open to other screens in the module. It has no state
 * of its own: selected comes from the caller, and onClick is expected to send a change that later
 * comes back as a new selected value.
 */
@Composable
internal fun ModeOption(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit
) {
    // clickable is placed before testTag and the vertical padding. The click area and ripple
    // therefore cover the padded row, and tests that click by tag reach the clickable node.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .testTag(tag)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick is null, so the radio handles no input itself. Taps anywhere on the row, the
        // radio included, go to the row's single clickable and fire one callback.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Spacer(Modifier.width(16.dp))
        Text(text, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A toggle row that works out the new value as the opposite of the checked value it is given. For
 * example, with checked false a tap calls onChange(true), and the switch stays off until the
 * caller recomposes with checked true. description is the last parameter with a default, so
 * callers pass it by name.
 */
@Composable
internal fun SettingSwitch(
    title: String,
    checked: Boolean,
    enabled: Boolean,
    tag: String,
    onChange: (Boolean) -> Unit,
    description: String? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = { onChange(!checked) })
            .testTag(tag)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the switch doesn't need, so a long
        // description wraps instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title)
            if (description != null) {
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // onCheckedChange is null, so the switch is display-only and the row's clickable is the
        // only thing that calls onChange. This keeps one tap from producing two toggles.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
