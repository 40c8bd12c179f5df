/*
 * Shows one list row with audio cache statistics and, when there is one, the latest voice preview
 * status beneath it. The statistics come from a single formatted string resource filled from the
 * cache state. The preview line follows the preview state and switches to the error colour when
 * that state flags an error.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.govori.presentation.viewmodel.AudioCacheUiState
import com.example.govori.presentation.viewmodel.VoicePreviewUiState
import com.example.govori.utils.Strings

@Composable
internal fun LazyItemScope.AudioCacheStatsItem(
    audioCache: AudioCacheUiState,
    voicePreview: VoicePreviewUiState
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Arguments fill the resource's placeholders in order: entry count, current size, size
        // limit, then maximum age in days; both sizes pass through formatAudioCacheBytes first.
        Text(
            text = stringResource(
                Strings.Tts.audioCacheStats,
                audioCache.entryCount,
                formatAudioCacheBytes(audioCache.sizeBytes),
                formatAudioCacheBytes(audioCache.maxSizeBytes),
                audioCache.maxAgeDays
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // A null message leaves out the second Text, so the row shows only the stats line.
        voicePreview.message?.let { message ->
            Text(
                text = message,
                color = if (voicePreview.isError) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
