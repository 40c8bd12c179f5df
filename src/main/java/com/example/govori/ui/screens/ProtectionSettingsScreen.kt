/*
 * Stateless composable that shows a scrolling security settings page with one switch row and,
 * while that switch is on, a note and a button. The caller owns requirePatternForAdmin: a row tap
 * only reports the inverted value through onRequirePatternForAdminChange, so the switch moves only
 * when the caller passes the new value back in. Going back and opening the pattern change screen
 * are left entirely to the two navigation callbacks.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.govori.ui.composables.GovoriTopBar
import com.example.govori.utils.Strings

@Composable
fun ProtectionSettingsScreen(
    requirePatternForAdmin: Boolean,
    onRequirePatternForAdminChange: (Boolean) -> Unit,
    onNavigateToChangePattern: () -> Unit,
    onBack: () -> Unit
) {
    // paddingValues is applied before verticalScroll so content stays clear of the top bar, while
    // the inner 16.dp padding sits inside the scroll and moves with the content.
    Scaffold(
        topBar = {
            GovoriTopBar(
                onBack = onBack,
                backTestTag = "protectionSettingsBackButton"
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(Strings.Settings.securitySection),
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(bottom = 8.dp)
            )

            // The lambda is keyed on both the current value and the callback; without
            // requirePatternForAdmin as a key it would keep inverting a stale value, e.g. sending
            // true on every tap after the first.
            val onRequirePatternRowClick = remember(requirePatternForAdmin, onRequirePatternForAdminChange) {
                { onRequirePatternForAdminChange(!requirePatternForAdmin) }
            }
            // clickable comes before the vertical padding, so the touch and ripple area includes
            // that padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onRequirePatternRowClick)
                    .testTag("requirePatternForAdminSetting")
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the label all width the switch does not need, so long text
                // wraps instead of pushing the switch off screen.
                Text(
                    text = stringResource(Strings.Settings.requirePatternAdmin),
                    modifier = Modifier.weight(1f)
                )
                // A null onCheckedChange makes the Switch display-only, so taps on it reach the
                // Row's clickable and toggling has a single path.
                Switch(
                    checked = requirePatternForAdmin,
                    onCheckedChange = null
                )
            }

            // When the setting is off, the note and button leave composition entirely rather than
            // being hidden.
            if (requirePatternForAdmin) {
                Text(
                    text = stringResource(Strings.Settings.defaultPatternNote),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    modifier = Modifier.padding(vertical = 4.dp)
                )
                Button(
                    onClick = onNavigateToChangePattern,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("changePatternButton")
                        .padding(vertical = 8.dp)
                ) {
                    Text(text = stringResource(Strings.Settings.changePattern))
                }
            }
        }
    }
}
