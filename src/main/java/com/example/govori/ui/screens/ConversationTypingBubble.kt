/*
 * Draws one rounded status line on the start side of the conversation saying which side is typing;
 * it keeps no state and only turns the sender code into a display name before drawing it.
 */
package com.example.govori.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The typing row at the end of a conversation, on the incoming side; [sender] is the typing side
 * ("user" or "companion").
 */
@Composable
internal fun ConversationTypingBubble(sender: String) {
    // Each known sender code gets its Russian display name, and any other value is shown exactly
    // as passed, so a new sender kind still renders instead of failing.
    val who = when (sender) {
        "user" -> "Пользователь"
        "companion" -> "Собеседник"
        else -> sender
    }
    // With full width and start arrangement, the bubble sits on the start side whatever its text
    // length.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
    ) {
        // The test tag is on the text itself, so UI tests find the bubble rather than the row;
        // clip comes before background so the fill follows the rounded corners.
        Text(
            "$who печатает…",
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("conversationTyping"),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
