/*
 * Builds the root settings menu as a scrolling column of list rows. Each row only calls the
 * navigation lambda it was given, and the screen holds no state of its own. The caller decides
 * through showParticipantsTab whether the participants row exists. Every row is drawn by the
 * private SettingsHubRow, which also puts a divider under it. Some titles and subtitles come from
 * string resources and others are written inline.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.utils.Strings

/**
 * The settings hub: one row per settings screen. The participants row shows only when the
 * messenger settings allow it.
 */
@Composable
fun SettingsHubScreen(
    showParticipantsTab: Boolean,
    onAppearance: () -> Unit,
    onMessenger: () -> Unit,
    onSpeech: () -> Unit,
    onParticipants: () -> Unit,
    onProtection: () -> Unit,
    onBack: () -> Unit,
) {
    // The Scaffold padding is applied before verticalScroll, so the rows scroll under the top bar
    // without being hidden by it.
    Scaffold(
        topBar = {
            GovoriTopBar(
                title = "Настройки",
                onBack = onBack,
                backTestTag = "settingsHubBackButton"
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            // The rows appear in the order they are written here. Each one carries its own test
            // tag, which tests use to find it.
            SettingsHubRow(
                icon = Icons.Filled.Palette,
                title = stringResource(Strings.Settings.displayBehavior),
                subtitle = "Размеры, нажатие на карточку, панели, сортировка, тема",
                tag = "settingsHubAppearance",
                onClick = onAppearance
            )
            SettingsHubRow(
                icon = Icons.Filled.Forum,
                title = "Режим общения",
                subtitle = "Стартовый экран, лента и диалоги",
                tag = "settingsHubMessenger",
                onClick = onMessenger
            )
            SettingsHubRow(
                icon = Icons.Filled.RecordVoiceOver,
                title = stringResource(Strings.Admin.settingsTts),
                subtitle = "Голос устройства или Яндекс-озвучка",
                tag = "settingsHubSpeech",
                onClick = onSpeech
            )
            // When the flag is false the row is not composed at all, so nothing with its test tag
            // exists on screen.
            if (showParticipantsTab) {
                SettingsHubRow(
                    icon = Icons.Filled.Group,
                    title = "Участники",
                    subtitle = "Имена, голоса, фото и участие в общем чате",
                    tag = "settingsHubParticipants",
                    onClick = onParticipants
                )
            }
            SettingsHubRow(
                icon = Icons.Filled.Lock,
                title = stringResource(Strings.Settings.securitySection),
                subtitle = stringResource(Strings.Settings.requirePatternAdmin),
                tag = "settingsHubProtection",
                onClick = onProtection
            )
        }
    }
}

/**
 * Draws one clickable menu entry followed by a divider. The divider belongs to every row,
 * including the last one.
 */
@Composable
private fun SettingsHubRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    tag: String,
    onClick: () -> Unit,
) {
    // The icon has no content description because the headline text already names the row for
    // accessibility services.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier
            .clickable(onClick = onClick)
            .testTag(tag)
    )
    // A divider drawn after each row separates it from the next one.
    HorizontalDivider()
}
