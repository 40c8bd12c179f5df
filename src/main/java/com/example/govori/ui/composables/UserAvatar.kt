/*
 * Draws a circular avatar that shows a remote image when a URL is given and loads, and otherwise
 * shows the uppercase first letter of the trimmed name. The background and letter colors share one
 * of eight fixed hues, chosen by hashing the lowercased name, so a name keeps its color whatever
 * its case. A failed image load sets a remembered flag, and the avatar redraws with the initial
 * instead.
 */
package com.example.govori.ui.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale

@Composable
fun UserAvatar(
    name: String,
    imageUrl: String?,
    size: Int = 48,
    modifier: Modifier = Modifier,
    testTag: String? = null
) {
    // Keyed on imageUrl so a new URL clears the failure flag and gets a fresh load attempt.
    var loadFailed by remember(imageUrl) { mutableStateOf(false) }
    // A blank name falls back to "?", so take(1) below always yields one character.
    val safeName = name.trim().ifEmpty { "?" }
    val normalized = safeName.lowercase(Locale.ROOT)
    // toUInt reinterprets a negative hash as a large unsigned value, so the index stays in 0..7;
    // for example, "a" hashes to 97, 97 % 8 = 1, giving hue 168.
    val hue = AVATAR_HUES[(normalized.avatarHash().toUInt() % AVATAR_HUES.size.toUInt()).toInt()]
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Color.hsl(hue.toFloat(), 0.58f, 0.88f)),
        contentAlignment = Alignment.Center
    ) {
        if (imageUrl.isNullOrBlank() || loadFailed) {
            // The letter scales with the avatar: at the default size of 48 the font is 20.16sp.
            Text(
                text = safeName.take(1).uppercase(Locale.ROOT),
                modifier = testTag?.let { Modifier.testTag("${it}Initial") } ?: Modifier,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = Color.hsl(hue.toFloat(), 0.58f, 0.25f),
                fontSize = (size * 0.42f).sp
            )
        } else {
            // onError sets loadFailed, which recomposes this box into the initial branch.
            AsyncImage(
                model = imageUrl,
                contentDescription = name,
                modifier = Modifier
                    .size(size.dp)
                    .then(testTag?.let { Modifier.testTag("${it}Image") } ?: Modifier),
                contentScale = ContentScale.Crop,
                onError = { loadFailed = true }
            )
        }
    }
}

private val AVATAR_HUES = listOf(208, 168, 32, 275, 352, 190, 18, 232)

/**
 * Polynomial hash with multiplier 31 whose Int overflow wraps silently, for example "ab" gives
 * 31*97+98 = 3105.
 */
private fun String.avatarHash(): Int {
    var hash = 0
    for (char in this) {
        hash = 31 * hash + char.code
    }
    return hash
}
